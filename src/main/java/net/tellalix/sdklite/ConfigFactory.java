/*
 * Builds an AppConfig for the chosen environment from an XML document and reports it to the host
 * controller. loadConfig clears the failure flag and starts a ConfigLoadTask, which fetches or
 * reuses the XML, stores it with setXml and may record an error with setError; the task then calls
 * prepareConfig on the main thread. prepareConfig creates a fresh AppConfig and, unless an error
 * is already recorded, runs parseXml, which parses the text into a DOM and copies each section
 * into the config through XPath queries. The host gets onReadyConfig on success or
 * onReadyConfigError with the recorded message and code. setHost must run before loadConfig,
 * because the task and getConfigUrl read host.
 */
package net.tellalix.sdklite;

import android.text.Html;
import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ConfigFactory  {
    private String logTag = "MHAFConfigFactory";
    private Environment environment = Environment.NONE; // one of NONE, DEV, TEST, STAGING, PROD
    private String xml = null;
    /**
     * Package-private so ConfigLoadTask can mark failure from onPostExecute; once true it stays
     * true until loadConfig resets it, and prepareConfig chooses the host callback from it.
     */
    boolean failed = false;
    private String errorMessage = null;
    /**
     * Codes set in this code: -9999 when no XML is available, -9998 for exception or interruption
     * messages, -9997 for parser setup or XPath stage failures. loadConfig does not reset this
     * value.
     */
    private int errorCode = 0;
    /**
     * Created anew by prepareConfig on each run; parseXml writes into it, so parseXml must not run
     * before prepareConfig has set it.
     */
    private AppConfig config = null;
    MhafController host = null;

    public ConfigFactory(Environment env) {
        Log.v(logTag, "MHAFConfigFactory" + " ynenv=" + env);
        environment = env;
    }


    /**
     * A second call overwrites the earlier message and code. It is also called from the task's
     * worker thread, and AsyncTask makes those writes visible by the time onPostExecute runs.
     */
    final void setError(String msg, int code) {
        failed=true;
        errorMessage = msg;
        errorCode = code;
        Log.e(logTag, "setErrorMessage="+msg);
    }

    private String getErrorMessage() { return errorMessage; }

    private int getErrorCode() {
        return errorCode;
    }

    /**
     *
     * @return true if error
     */
    private boolean hasError() {
        return failed;
    }

    /**
     * Parses config document from xml
     * @return the parsed document, or null on error
     */
    private Document parseDocument() {
        // Returns null on every failure path; parseXml treats null as nothing to do, and the
        // recorded error steers prepareConfig.
        Document doc=null;
        DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
        try {
            // Turning off external entities keeps the parser from resolving entity references to
            // outside resources; if the factory rejects a feature, parsing goes on without it.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
            // parser does not support these features
        }
        DocumentBuilder builder;
        try{
            builder=dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            setError("ParserConfigurationException", -9997);
            e.printStackTrace();
            return doc;
        }
        try {
            String xmlData = getXml();
            // Empty input is recorded as -9999 here instead of being handed to the parser.
            if(xmlData == null || xmlData.isEmpty()) {
                setError("getConfigXML no xml data", -9999);
            } else {
                InputSource is = new InputSource();
                is.setEncoding("UTF-8");
                is.setCharacterStream(new StringReader(xmlData));
                if(is != null) {
                    doc = builder.parse(is);
                } else {
                    setError("ByteArrayInputStream Error", -9997);
                }
            }
        } catch (Exception e) {
            // Parse failures such as malformed XML land here with -9998 and the exception's
            // message, which may be null.
            setError(e.getMessage(), -9998);
        }
        return doc;
    }

    public void loadConfig() {
        // Only the flag and the message are reset; errorCode keeps the previous run's value until
        // setError replaces it.
        failed = false;
        errorMessage = "";
        // doInBackground runs on a worker thread and prepareConfig is called back on the main
        // thread. This object is passed both as the task's owner and as the execute argument, so
        // both refer to the same factory.
        new ConfigLoadTask(this).execute(this);
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public void setHost(MhafController host) {
        this.host = host;
    }

    /**
     * NONE falls to the default branch and yields null, which doInBackground treats as a failed
     * load without recording a message. host must be set before this runs.
     */
    public String getConfigUrl() throws SdkLiteException {
        String ret = null;
        switch(environment){
            case DEV: ret = host.getActivity().getDevConfigUrl();
                break;
            case TEST: ret = host.getActivity().getTestConfigUrl();
                break;
            case STAGING: ret = host.getActivity().getStagingConfigUrl();
                break;
            case PROD: ret = host.getActivity().getProdConfigUrl();
                break;
            default: // NONE
                break;
        }
        return ret;
    }

    public String getXml() {
        return xml;
    }

    /**
     * Requires prepareConfig to have created config first. Every section is read inside one try,
     * so the first exception skips the remaining sections and records -9997. Whatever was gathered
     * so far is still stored, and values not yet read keep their empty or null defaults.
     */
    public void parseXml() {
        Log.v(logTag, "parseXML start...");
        ArrayList<RemoteResource> tabs = null;
        ArrayList<RemoteResource> splashScreens = null;
        ArrayList<RemoteResource> errorScreens = null;
        ArrayList<RemoteResource> pushCustomData = null;
        Document doc = parseDocument();
        if(doc != null) {
            XPathFactory xPathFactory = XPathFactory.newInstance();
            XPath xpath = xPathFactory.newXPath();
            String startUrl = "";
            String splashVer = "";
            String errorVer = "";
            String pushVer = "";
            HashMap<String, String> settings = new HashMap<String, String>();
            List<String> whitelist = null;
            try {

                // Pick up "starturl" data
                String expression = "/contents/starturl";
                // A STRING evaluation returns the text content of the first matching node, or an
                // empty string when nothing matches. The version lookups below behave the same
                // way.
                startUrl = (String) xpath.compile(expression).evaluate(doc, XPathConstants.STRING);
                Log.d(logTag, "parseXML startUrl=" + startUrl);

                // Pick up "tabs" data
                expression = "/contents/tabs/tab";
                Log.v(logTag, "parseXML getting nodeList for " + expression);
                NodeList nodeList = (NodeList) xpath.compile(expression).evaluate(doc, XPathConstants.NODESET);
                // The element children of each tab become a name-to-value map, where a later
                // duplicate name replaces an earlier one, and only the name and url entries are
                // used. A missing entry gives null in the RemoteResource. For example,
                // <tab><name>Home</name><url>u</url></tab> adds RemoteResource("Home", "u").
                for (int i = 0; (nodeList) !=null && i < (nodeList).getLength(); i++) {
                    NodeList child = (nodeList.item(i)).getChildNodes();
                    HashMap<String, String> curMap = new HashMap<String, String>();
                    for (int j = 0; (child) !=null && j < (child).getLength(); j++) {
                        Node childNode = child.item(j);
                        // Non-element children, such as whitespace text between tags, are skipped.
                        // Each element must have a first child; otherwise getFirstChild returns
                        // null, the next call throws, and the catch below takes over.
                        if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                            System.out.println(child.item(j).getNodeName() + " : " + childNode.getFirstChild().getNodeValue());
                            // The value is encoded as UTF-8 and decoded with the platform default
                            // charset, which is UTF-8 on Android, so the text comes back
                            // unchanged.
                            curMap.put(child.item(j).getNodeName(), new String(childNode.getFirstChild().getNodeValue().getBytes("UTF-8")));
                        }
                    }
                    // The list is created only when at least one tab exists, so the config
                    // receives null rather than an empty list when the section is absent. The
                    // splash, error and push lists below follow the same rule.
                    if(tabs == null) {
                        tabs = new ArrayList<RemoteResource>();
                    }
                    tabs.add(new RemoteResource(curMap.get("name"), curMap.get("url")));
                }

                // Pick up "strings" data
                expression = "/contents/strings";
                Log.v(logTag, "parseXML getting nodeList for " + expression);
                // Each element child of strings becomes a setting keyed by its element name.
                // Several strings blocks merge, and a later duplicate wins. The XML parser decodes
                // entities once and Html.fromHtml decodes them again. For example, "Tom &amp;amp;
                // Jerry" parses to "Tom &amp; Jerry" and is stored as "Tom & Jerry".
                NodeList stringslist = (NodeList) xpath.compile(expression).evaluate(doc, XPathConstants.NODESET);
                for (int i = 0; (stringslist)!=null && i < (stringslist).getLength(); i++) {
                    NodeList child = (stringslist.item(i)).getChildNodes();
                    for (int j = 0; (child) !=null && j < (child).getLength(); j++) {
                        Node childNode = child.item(j);
                        if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                            System.out.println(child.item(j).getNodeName() + " : " + childNode.getFirstChild().getNodeValue());
                            String value = (Html.fromHtml(new String(childNode.getFirstChild().getNodeValue().getBytes("UTF-8")))).toString();
                            settings.put(child.item(j).getNodeName(), value);

                        }
                    }
                }

                // Pick up "splash" data
                expression = "/contents/splash/resource";
                Log.v(logTag, "parseXML getting nodeList for " + expression);
                // Splash resources use the same child-to-map scheme as tabs, keyed by name and
                // url.
                NodeList nodeListSplash = (NodeList) xpath.compile(expression).evaluate(doc, XPathConstants.NODESET);
                for (int i = 0; (nodeListSplash) != null && i < (nodeListSplash).getLength(); i++) {
                    NodeList child = (nodeListSplash.item(i)).getChildNodes();
                    HashMap<String, String> curMap = new HashMap<String, String>();
                    for (int j = 0; (child) !=null && j < (child).getLength(); j++) {
                        Node childNode = child.item(j);
                        if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                            System.out.println(child.item(j).getNodeName() + " : " + childNode.getFirstChild().getNodeValue());
                            curMap.put(child.item(j).getNodeName(), new String(childNode.getFirstChild().getNodeValue().getBytes("UTF-8")));
                        }
                    }
                    if(splashScreens == null) {
                        splashScreens = new ArrayList<RemoteResource>();
                    }
                    splashScreens.add(new RemoteResource(curMap.get("name"), curMap.get("url")));
                }

                // Pick up "error" data
                expression = "/contents/error/resource";
                Log.v(logTag, "parseXML getting nodeList for " + expression);
                NodeList nodeListError = (NodeList) xpath.compile(expression).evaluate(doc, XPathConstants.NODESET);
                for (int i = 0; (nodeListError) != null && i < (nodeListError).getLength(); i++) {
                    NodeList child = (nodeListError.item(i)).getChildNodes();
                    HashMap<String, String> curMap = new HashMap<String, String>();
                    for (int j = 0; (child) !=null && j < (child).getLength(); j++) {
                        Node childNode = child.item(j);
                        if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                            System.out.println(child.item(j).getNodeName() + " : " + childNode.getFirstChild().getNodeValue());
                            curMap.put(child.item(j).getNodeName(), new String(childNode.getFirstChild().getNodeValue().getBytes("UTF-8")));
                        }
                    }
                    if(errorScreens == null) {
                        errorScreens = new ArrayList<RemoteResource>();
                    }
                    errorScreens.add(new RemoteResource(curMap.get("name"), curMap.get("url")));
                }

                // Pick up "push" data
                expression = "/contents/push/resource";
                Log.v(logTag, "parseXML getting nodeList for " + expression);
                // Push entries are also read as name and url pairs into RemoteResource objects.
                NodeList pushList = (NodeList) xpath.compile(expression).evaluate(doc, XPathConstants.NODESET);
                for (int i = 0; (pushList) != null && i < (pushList).getLength(); i++) {
                    NodeList child = (pushList.item(i)).getChildNodes();
                    HashMap<String, String> curMap = new HashMap<String, String>();
                    for (int j = 0; (child) !=null && j < (child).getLength(); j++) {
                        Node childNode = child.item(j);
                        if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                            System.out.println(child.item(j).getNodeName() + " : " + childNode.getFirstChild().getNodeValue());
                            curMap.put(child.item(j).getNodeName(), new String(childNode.getFirstChild().getNodeValue().getBytes("UTF-8")));
                        }
                    }
                    if(pushCustomData == null) {
                        pushCustomData = new ArrayList<RemoteResource>();
                    }
                    pushCustomData.add(new RemoteResource(curMap.get("name"), curMap.get("url")));
                }


                // Pick up "whitelist" data
                expression = "/contents/whitelist";
                Log.v(logTag, "parseXML getting nodeList for " + expression);
                NodeList whitelistList = (NodeList) xpath.compile(expression).evaluate(doc, XPathConstants.NODESET);
                whitelist = null;
                // Every element child of every whitelist element is taken, whatever its name, in
                // document order. Two whitelist blocks append into one list, and the list stays
                // null when there are no element children. For example,
                // <whitelist><a>x</a><b>y</b></whitelist> gives [x, y].
                for (int i = 0; (whitelistList) != null && i < (whitelistList).getLength(); i++) {
                    NodeList child = (whitelistList.item(i)).getChildNodes();
                    for (int j = 0; (child) !=null && j < (child).getLength(); j++) {
                        Node childNode = child.item(j);
                        if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                            if(whitelist == null ) {
                                whitelist = new ArrayList<String>();
                            }
                            System.out.println(child.item(j).getNodeName() + " : " + childNode.getFirstChild().getNodeValue());
                            whitelist.add(new String(childNode.getFirstChild().getNodeValue().getBytes("UTF-8")));
                        }
                    }
                }

                // Pick up "splash version" data
                expression = "/contents/splash/version";
                // An absent version element yields an empty string, not null.
                splashVer = (String) xpath.compile(expression).evaluate(doc, XPathConstants.STRING);
                Log.d(logTag, "parseXML splashVersion=" + splashVer);

                // Pick up "error version" data
                expression = "/contents/error/version";
                errorVer = (String) xpath.compile(expression).evaluate(doc, XPathConstants.STRING);
                Log.d(logTag, "parseXML errorVersion=" + errorVer);

                // Pick up "push version" data
                expression = "/contents/push/version";
                pushVer = (String) xpath.compile(expression).evaluate(doc, XPathConstants.STRING);
                Log.d(logTag, "parseXML pushVersion=" + pushVer);


            } catch(Exception e) {
                // Any exception from the sections above is reported with this fixed message and
                // code, including a null first child or an unsupported encoding.
                setError("XPathExpressionException", -9997);
                e.printStackTrace();
            }
            // These setters run even after an error, so onReadyConfigError can receive a partly
            // filled config.
            config.setStartUrl(startUrl);
            config.setTabs(tabs);
            config.setSettings(settings);
            config.setSplashResources(splashScreens);
            config.setErrorResources(errorScreens);
            config.setPushResources(pushCustomData);
            config.setWhitelist(whitelist);
            config.setSplashVersion(splashVer);
            config.setErrorVersion(errorVer);
            config.setPushVersion(pushVer);
            Log.v(logTag, "parseXML done.");
        }
    } // parseXML


    /**
     * Called from ConfigLoadTask.onPostExecute. An error recorded during loading skips parsing, so
     * the host gets an empty AppConfig. Otherwise the parse outcome decides the callback, and each
     * call makes exactly one host callback.
     */
    public void prepareConfig() {
        Log.v(logTag, "readyConfig hasError="+hasError());
        config = new AppConfig();
        if(hasError()) {
            host.onReadyConfigError(config, getErrorMessage(), getErrorCode());
        } else {
            parseXml();
            if(hasError()) {
                host.onReadyConfigError(config, getErrorMessage(), getErrorCode());
            } else {
                host.onReadyConfig(config);
            }

        }
    }


} // class ConfigFactory
