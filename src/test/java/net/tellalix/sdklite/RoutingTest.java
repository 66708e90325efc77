/*
 * Drives the WebViewClient that the controller installs on its WebView by calling its callbacks
 * directly, as the engine would. It checks which URLs load inside, which are handed to another app
 * through a VIEW intent, which error or walkthrough page is shown, and how connectivity broadcasts
 * switch the cache mode. Robolectric shadows record the intents started and decide which URLs have
 * a handling app.
 */
package net.tellalix.sdklite;

import static net.tellalix.sdklite.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvafen.smartapps.SmartAppsActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** URL routing, page errors and connectivity, as the WebView engine reports them. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    @Rule
    public final AppHost host = new AppHost();

    SmartAppsActivity activity;
    WebView web;
    WebViewClient client;

    @Before
    public void setUp() {
        activity = startApp();
        web = activity.getController().getWebView();
        // The client comes from the WebView's shadow, so its methods can be called without a real
        // engine.
        client = shadowOf(web).getWebViewClient();
    }

    /** Opening outside needs an app that handles the URL. */
    private void installViewerFor(String url) {
        // Without a registered ResolveInfo no app claims the URL, and nothing is started.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)), new ResolveInfo());
    }

    private String openedOutside() {
        // Each call takes the oldest intent not yet read, so each assertion sees only the open
        // that preceded it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    @Test
    public void whitelistedAndAssetUrlsLoadInsideWithTheRegistrationCookie() {
        // The cookie value is the registration id, so the test waits until one exists.
        waitFor(() -> !activity.getController().getSessionInfo().getRegistrationId().isEmpty());
        String id = activity.getController().getSessionInfo().getRegistrationId();
        // A false return lets the WebView load the URL itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/walkthrough/walkthrough.html"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://m.smartapps.example/page"));
        // The cookie is set for the host, so a different path on the same host carries it.
        assertEquals("gcm_reg_id=" + id, CookieManager.getInstance().getCookie("https://m.smartapps.example/other"));
        assertNull(openedOutside());
    }

    @Test
    public void marketClickoutAndOtherHostsOpenOutside() {
        installViewerFor("market://details?id=x");
        installViewerFor("https://shop.example/deal?a=1");
        installViewerFor("https://other.example/");
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
        assertEquals("market://details?id=x", openedOutside());
        // The "&mm_clickout" marker forces the link outside and is removed before opening, leaving
        // "?a=1".
        assertTrue(client.shouldOverrideUrlLoading(web, "https://shop.example/deal?a=1&mm_clickout"));
        assertEquals("https://shop.example/deal?a=1", openedOutside());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/"));
        assertEquals("https://other.example/", openedOutside());
        // The load is still refused inside even when no app can open it, and nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://nobody-handles.example/"));
        assertNull(openedOutside());
    }

    @Test
    public void offlineWithCacheShowsError6InsteadOfLoading() {
        setOnline(false);
        assertTrue(client.shouldOverrideUrlLoading(web, "https://m.smartapps.example/page"));
        // Offline, the load is replaced by the error page with fragment #6.
        assertTrue(lastUrl(activity), lastUrl(activity).endsWith("#6"));
    }

    @Test
    public void pageErrorsShowTheErrorPageButNotForTheErrorPageItself() {
        // Error code -2 yields the error asset with a numeric query and fragment #2, while -1 with
        // a cache miss yields #6.
        client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "https://m.smartapps.example/x");
        String errorPage = lastUrl(activity);
        assertTrue(errorPage, errorPage.matches("file:///android_asset/error.html\\?\\d+#2"));
        assertFalse(splashAttached(activity));
        client.onReceivedError(web, -1, "net::ERR_CACHE_MISS", "https://m.smartapps.example/y");
        assertTrue(lastUrl(activity).endsWith("#6"));
        String shown = lastUrl(activity);
        // An error reported for the error page's own URL changes nothing, so a failing error page
        // doesn't reload itself.
        client.onReceivedError(web, -1, "net::ERR_FAILED", shown);
        assertEquals(shown, lastUrl(activity));
    }

    @Test
    public void offlinePageErrorShowsWalkthroughOnce() {
        setOnline(false);
        // The first offline failure shows the walkthrough; the second falls through to the error
        // page with #2.
        client.onReceivedError(web, -2, "net::ERR_INTERNET_DISCONNECTED", "https://m.smartapps.example/x");
        assertEquals("file:///android_asset/walkthrough/walkthrough.html", lastUrl(activity));
        client.onReceivedError(web, -2, "net::ERR_INTERNET_DISCONNECTED", "https://m.smartapps.example/x");
        assertTrue(lastUrl(activity).endsWith("#2"));
    }

    @Test
    public void connectivityBroadcastSwitchesTheCacheMode() {
        setOnline(false);
        // The "noConnectivity" extra tells the receiver the connection state, and idle() lets the
        // broadcast be delivered before the assertion.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("noConnectivity", true));
        idle();
        // Offline the WebView serves only cached pages; back online it returns to the default
        // mode.
        assertEquals(WebSettings.LOAD_CACHE_ONLY, web.getSettings().getCacheMode());
        setOnline(true);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("noConnectivity", false));
        idle();
        assertEquals(WebSettings.LOAD_DEFAULT, web.getSettings().getCacheMode());
    }
}
