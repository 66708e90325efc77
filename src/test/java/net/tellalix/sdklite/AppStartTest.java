/*
 * Runs the real SmartApps activity with its packaged config and checks the view tree at start-up.
 * It checks which page the main WebView loads when online, when offline, and when the config lacks
 * a start URL. It checks how the splash ends and how the lifecycle registers and drops receivers
 * and the controller. It also checks that the native tab menu exists only outside PROD. Tests that
 * need a second activity clear MhafController.instance first so a new controller is made.
 */
package net.tellalix.sdklite;

import static net.tellalix.sdklite.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyvafen.smartapps.SmartAppsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;

/** Start-up, main page, splash end, lifecycle, native tab menu. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** SmartApps as it would run in the DEV environment, where the native menu is on. */
    public static class DevActivity extends SmartAppsActivity {
        /**
         * Only the environment differs; everything else is the packaged SmartApps app.
         */
        @Override
        public Environment getEnvironment() {
            return Environment.DEV;
        }
    }

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void startUpShowsMainViewWithSplashOnTopAndBridges() {
        SmartAppsActivity activity = build(SmartAppsActivity.class, launcher()).get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView main = activity.getController().getWebView();
        // Two children: first the wrapper holding the main WebView, then the splash wrapper whose
        // WebView loads the packaged splash page.
        assertEquals(2, content.getChildCount());
        assertSame(main.getParent(), content.getChildAt(0));
        WebView splash = (WebView) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
        assertEquals("file:///android_asset/splash.html", shadowOf(splash).getLastLoadedUrl());
        assertFalse(activity.getActionBar().isShowing());
        assertNotNull(shadowOf(main).getJavascriptInterface("mhafScriptAPI"));
        assertNotNull(shadowOf(main).getJavascriptInterface("tuneScriptAPI"));
    }

    @Test
    public void connectedMainPageIsTheStartUrl() {
        SmartAppsActivity activity = startApp();
        assertEquals("https://m.smartapps.example/home", lastUrl(activity));
    }

    @Test
    public void startUrlFallsBackToFirstTabThenToError9997() {
        SmartAppsActivity activity = startApp();
        // A separate factory aimed at the running controller lets each XML be parsed straight into
        // that controller without a fetch.
        ConfigFactory factory = new ConfigFactory(Environment.PROD);
        factory.setHost(activity.getController());
        factory.setXml("<contents><tabs><tab><name>A</name><url>https://a.example/</url></tab></tabs></contents>");
        // With no starturl, the first tab's URL is loaded.
        factory.prepareConfig();
        assertEquals("https://a.example/", lastUrl(activity));
        // With neither a start URL nor tabs, the error page is loaded with a numeric query and
        // fragment 9997.
        factory.setXml("<contents><whitelist><host>a.example</host></whitelist></contents>");
        factory.prepareConfig();
        assertTrue(lastUrl(activity), lastUrl(activity).matches("file:///android_asset/error.html\\?\\d+#9997"));
    }

    @Test
    public void offlineMainPageIsWalkthroughOnceThenError6() {
        setOnline(false);
        SmartAppsActivity activity = startApp();
        assertEquals("file:///android_asset/walkthrough/walkthrough.html", lastUrl(activity));
        // Offline, the first main load shows the packaged walkthrough; a second doMain goes to the
        // error page with code 6.
        activity.getController().doMain();
        assertTrue(lastUrl(activity), lastUrl(activity).endsWith("#6"));
    }

    @Test
    public void onLoadCompletedRemovesSplashAndCancelsTimer() throws Exception {
        SmartAppsActivity activity = startApp();
        // The splash stays up after the config is ready; only onLoadCompleted, called here as the
        // page's onload script would call it, removes it.
        assertTrue(splashAttached(activity));
        callBridge(activity, "mhafScriptAPI", "onLoadCompleted");
        assertFalse(splashAttached(activity));
        // Reads the private splashTask field by reflection to check that the splash timer was
        // cancelled, not just that the splash left.
        Field timer = MhafController.class.getDeclaredField("splashTask");
        timer.setAccessible(true);
        assertTrue(((AsyncTask<?, ?, ?>) timer.get(activity.getController())).isCancelled());
    }

    @Test
    public void splashTimeoutShowsError9996() {
        // The 500 ms splash timeout runs out with no onLoadCompleted, so the main WebView shows
        // error 9996 and the splash is removed.
        final ShortTimersActivity activity = build(ShortTimersActivity.class, launcher()).get();
        waitFor(() -> lastUrl(activity) != null && lastUrl(activity).endsWith("#9996"));
        assertFalse(splashAttached(activity));
    }

    @Test
    public void lifecycleUnregistersReceiversAndDropsTheController() {
        ActivityController<SmartAppsActivity> app = build(SmartAppsActivity.class, launcher());
        // The connectivity and push-action receivers are registered while resumed and unregistered
        // on pause; destroy also clears the controller singleton.
        assertEquals(2, receivers());
        app.pause();
        assertEquals(0, receivers());
        app.resume();
        assertEquals(2, receivers());
        app.pause().stop().destroy();
        assertEquals(0, receivers());
        assertNull(MhafController.instance);
    }

    /**
     * Counts only those two receiver types and ignores any other registered receivers.
     */
    private static int receivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof ConnectivityReceiver
                    || wrapper.getBroadcastReceiver() instanceof PushActionReceiver) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void nativeMenuIsOffInProdAndBuiltFromTabsElsewhere() {
        // PROD adds no menu items. DEV adds one item per config tab, two with the packaged config,
        // and choosing the second loads that tab's URL.
        SmartAppsActivity prod = startApp();
        Menu menu = new RoboMenu(prod);
        prod.onCreateOptionsMenu(menu);
        assertEquals(0, menu.size());
        prod.finish();

        // The PROD activity is finished and the singleton cleared so the DEV activity gets its own
        // controller.
        MhafController.instance = null;
        final DevActivity dev = build(DevActivity.class, launcher()).get();
        waitFor(() -> dev.getController().getConfig() != null);
        menu = new RoboMenu(dev);
        dev.onCreateOptionsMenu(menu);
        assertEquals(2, menu.size());
        assertEquals("Apps", menu.getItem(1).getTitle().toString());
        dev.onOptionsItemSelected(menu.getItem(1));
        assertEquals("https://m.smartapps.example/apps", lastUrl(dev));
    }
}
