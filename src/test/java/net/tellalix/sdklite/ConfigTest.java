/*
 * Tests a ConfigFactory and ConfigLoadTask wired to a running activity's controller. retrieveXml
 * fetches from a local HTTP server and falls back to the copy stored in the session preferences,
 * then to the packaged config. prepareConfig parses the XML into the controller's AppConfig or
 * shows error codes. setUp builds the factory and task, and tearDown stops any server a test
 * started.
 */
package net.tellalix.sdklite;

import static net.tellalix.sdklite.AppHost.*;
import static org.junit.Assert.*;

import com.cyvafen.smartapps.SmartAppsActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** Where the config XML comes from, and how it is parsed. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Covers every section the parser reads. The doubly escaped ampersand comes back as &amp;
     * after XML parsing and is expected as a plain & in the config.
     */
    static final String XML = "<contents><starturl>https://m.example/start</starturl>"
            + "<tabs><tab><name>Home</name><url>https://m.example/home</url></tab>"
            + "<tab><name>News</name><url>https://m.example/news</url></tab></tabs>"
            + "<strings><mvolveapphybridNoreachability>Tom &amp;amp; Jerry</mvolveapphybridNoreachability></strings>"
            + "<splash><version>3</version><resource><name>splash.html</name><url>https://r.example/s</url></resource></splash>"
            + "<error><version>4</version><resource><name>error.html</name><url>https://r.example/e</url></resource></error>"
            + "<push><version>5</version><resource><name>big.png</name><url>https://r.example/p</url></resource></push>"
            + "<whitelist><host>m.example</host><domain>cdn.example</domain></whitelist></contents>";

    SmartAppsActivity activity;
    ConfigFactory factory;
    ConfigLoadTask task;
    HttpServer server;

    @Before
    public void setUp() {
        activity = startApp();
        factory = new ConfigFactory(Environment.PROD);
        factory.setHost(activity.getController());
        task = new ConfigLoadTask(factory);
        // retrieveXml writes whatever XML it finds into this factory.
        task.config = factory;
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Serves body at /config.xml and returns its full URL, keeping the server so tearDown can stop
     * it.
     */
    private String serveConfig(String body) throws Exception {
        Map<String, String> files = new HashMap<>();
        files.put("/config.xml", body);
        server = serve(files);
        return baseUrl(server) + "/config.xml";
    }

    @Test
    public void connectedFetchesTheConfigUrlAndStoresIt() throws Exception {
        // two-byte characters that straddle the 1024-byte reads
        String xml = "<!-- " + "\u00e9".repeat(600) + " -->" + XML;
        // A successful fetch fills the factory and also stores a copy in the session preferences.
        assertTrue(task.retrieveXml(serveConfig(xml)));
        assertEquals(xml, factory.getXml());
        assertEquals(xml, activity.getController().getSessionInfo().getXml());
    }

    @Test
    public void emptyFetchOrOfflineFallsBackToStoredCopy() throws Exception {
        activity.getController().getSessionInfo().setXml("<contents/>");
        // An empty response counts as no config, so the stored copy is used instead.
        assertTrue(task.retrieveXml(serveConfig("")));
        assertEquals("<contents/>", factory.getXml());

        setOnline(false);
        factory.setXml(null);
        // Offline, the URL is never requested and the stored copy is used again.
        assertTrue(task.retrieveXml("http://localhost:1/never-fetched"));
        assertEquals("<contents/>", factory.getXml());
    }

    @Test
    public void nothingStoredInDebugModeReadsPackagedConfig() throws Exception {
        setOnline(false);
        // With nothing stored and no network, the packaged config file is read; it begins with an
        // XML declaration and holds the packaged start URL.
        assertTrue(task.retrieveXml("http://localhost:1/never-fetched"));
        assertTrue(factory.getXml().startsWith("<?xml"));
        assertTrue(factory.getXml().contains("<starturl>https://m.smartapps.example/home</starturl>"));
        assertFalse(factory.failed);
    }

    @Test
    public void parseFillsTheConfig() {
        setOnline(false);
        factory.setXml(XML);
        factory.prepareConfig();
        AppConfig config = activity.getController().getConfig();
        assertEquals("https://m.example/start", config.getStartUrl());
        assertEquals(2, config.getTabs().size());
        // Tab and resource lists keep document order, so index 1 is the second tab, News.
        RemoteResource tab = (RemoteResource) config.getTabs().get(1);
        assertEquals("News", tab.getName());
        assertEquals("https://m.example/news", tab.getUrl());
        assertEquals("Tom & Jerry", config.getNoReachabilityUrl());
        assertEquals("splash.html", ((RemoteResource) config.getSplashResources().get(0)).getName());
        assertEquals("https://r.example/e", ((RemoteResource) config.getErrorResources().get(0)).getUrl());
        assertEquals("big.png", ((RemoteResource) config.getPushResources().get(0)).getName());
        // Versions come back as the text of their version elements.
        assertEquals("3", config.getSplashVersion());
        assertEquals("4", config.getErrorVersion());
        assertEquals("5", config.getPushVersion());
        // Both host and domain entries go into the whitelist, in document order.
        assertEquals(2, config.getWhitelist().size());
        assertEquals("cdn.example", config.getWhitelist().get(1));
    }

    @Test
    public void malformedXmlReports9998AndEmptyXml9999OnTheErrorPage() {
        // The unclosed starturl causes a parse error, shown as 9998 on the packaged error page,
        // and the splash is removed as well.
        factory.setXml("<contents><starturl>x</contents>");
        factory.prepareConfig();
        assertTrue(lastUrl(activity), lastUrl(activity).matches("file:///android_asset/error.html\\?\\d+#9998"));
        assertFalse(splashAttached(activity));

        // A new factory with empty XML reports 9999 instead.
        ConfigFactory empty = new ConfigFactory(Environment.PROD);
        empty.setHost(activity.getController());
        empty.setXml("");
        empty.prepareConfig();
        assertTrue(lastUrl(activity), lastUrl(activity).endsWith("#9999"));
    }
}
