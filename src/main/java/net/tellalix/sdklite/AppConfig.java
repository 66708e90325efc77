package net.tellalix.sdklite;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class to hold the hybrid app configuration data
 */
public class AppConfig implements Serializable {

	private static String logTag = "MHAFConfig";

	private String environmentName = "";
	private ArrayList hostWhitelist = null;
	private ArrayList hostBlacklist = null;
	private ArrayList allowedSchemes = null;
	private ArrayList pluginNames = null;
	private HashMap settings = new HashMap();
	private List extras = null;

	private String devUrl = "";
	private String stagingUrl = "";
	private String testUrl = "";

	public String getEnvironmentName() {

		return environmentName;
	}

	public void setEnvironmentName(String environmentName) {
		this.environmentName = environmentName;
	}

	public void setHostWhitelist(ArrayList hostWhitelist) {
		this.hostWhitelist = hostWhitelist;
	}

	public void setSettings(HashMap settings) {
		this.settings = settings;
	}

	public void setExtras(List extras) {
		this.extras = extras;
	}

	public ArrayList getHostWhitelist() {

		return hostWhitelist;
	}

	public void setTestUrl(String testUrl) {
		this.testUrl = testUrl;
	}

	public void setHostBlacklist(ArrayList hostBlacklist) {
		this.hostBlacklist = hostBlacklist;
	}

	public ArrayList getHostBlacklist() {
		return hostBlacklist;
	}

	public void setStagingUrl(String stagingUrl) {
		this.stagingUrl = stagingUrl;
	}

	public void setAllowedSchemes(ArrayList allowedSchemes) {
		this.allowedSchemes = allowedSchemes;
	}

	public ArrayList getAllowedSchemes() {
		return allowedSchemes;
	}

	public void setDevUrl(String devUrl) {
		this.devUrl = devUrl;
	}

	public void setPluginNames(ArrayList pluginNames) {
		this.pluginNames = pluginNames;
	}

	public ArrayList getPluginNames() {
		return pluginNames;
	}

	public List getExtras() {
		return extras;
	}

	public String getTestUrl() {
		return testUrl;

	}

	public String getStagingUrl() {

		return stagingUrl;

	}

	public String getDevUrl() {

		return devUrl;

	}

	public String getNoReachabilityUrl() {

		String ynNoreachabilityUrl = (String) settings.get("mvolveapphybridNoreachability");

		return ynNoreachabilityUrl;

	}

}
