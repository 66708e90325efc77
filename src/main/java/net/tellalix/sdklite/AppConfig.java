/*
 * Serializable holder for a hybrid app's configuration: a start URL, tab list, whitelist, a
 * settings map, and three resource lists (splash, error, push), each paired with a version string.
 * Setters store the reference they are given, so later changes the caller makes to a passed list
 * show through the getters.
 */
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

	private String startUrl = "";
	/**
	 * The lists and the whitelist stay null until their setters run, so callers must handle null,
	 * not just an empty list.
	 */
	private ArrayList tabs = null;
	private ArrayList splashResources = null;
	private ArrayList errorResources = null;
	private ArrayList pushResources = null;
	/**
	 * This is the only collection with a non-null default; getNoReachabilityUrl reads it, so after
	 * setSettings(null) that getter throws NullPointerException.
	 */
	private HashMap settings = new HashMap();
	private List whitelist = null;

	private String pushVersion = "";
	private String errorVersion = "";
	private String splashVersion = "";

	public String getStartUrl() {

		return startUrl;
	}

	public void setStartUrl(String startUrl) {
		this.startUrl = startUrl;
	}

	public void setTabs(ArrayList tabs) {
		this.tabs = tabs;
	}

	public void setSettings(HashMap settings) {
		this.settings = settings;
	}

	public void setWhitelist(List whitelist) {
		this.whitelist = whitelist;
	}

	public ArrayList getTabs() {

		return tabs;
	}

	public void setSplashVersion(String splashVersion) {
		this.splashVersion = splashVersion;
	}

	public void setSplashResources(ArrayList splashResources) {
		this.splashResources = splashResources;
	}

	public ArrayList getSplashResources() {
		return splashResources;
	}

	public void setErrorVersion(String errorVersion) {
		this.errorVersion = errorVersion;
	}

	public void setErrorResources(ArrayList errorResources) {
		this.errorResources = errorResources;
	}

	public ArrayList getErrorResources() {
		return errorResources;
	}

	public void setPushVersion(String pushVersion) {
		this.pushVersion = pushVersion;
	}

	public void setPushResources(ArrayList pushResources) {
		this.pushResources = pushResources;
	}

	public ArrayList getPushResources() {
		return pushResources;
	}

	public List getWhitelist() {
		return whitelist;
	}

	public String getSplashVersion() {
		return splashVersion;

	}

	public String getErrorVersion() {

		return errorVersion;

	}

	public String getPushVersion() {

		return pushVersion;

	}

	public String getNoReachabilityUrl() {

		// Returns null when the key is absent; a non-String value under this key makes the cast
		// throw ClassCastException.
		return (String) settings.get("mvolveapphybridNoreachability");

	}

}
