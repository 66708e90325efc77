/*
 * Launches SmartAppsActivity under Robolectric and pumps the main looper until the controller
 * holds a config. It then invokes onLoadCompleted on the mhafScriptAPI bridge by reflection. It
 * prints each distinct URL the main WebView loaded, whether the splash was attached before and
 * after that call, and the config's start URL and tabs. The looper loop and the reflective call
 * make up for page events that would otherwise never arrive.
 */
package com.cyvafen.smartapps;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import net.tellalix.sdklite.AppConfig;
import net.tellalix.sdklite.MhafController;
import net.tellalix.sdklite.RemoteResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts SmartApps under Robolectric the way the launcher does and prints what it shows. Not a
 * test: run it with the README's start command. Robolectric runs no page script, so this plays
 * the WebView engine's part where the app waits on it: the onload script calling
 * mhafScriptAPI.onLoadCompleted once the start page is loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Declared as a JUnit test only so the Robolectric runner sets up the app; it asserts nothing.
     */
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.cyvafen.smartapps");
        SmartAppsActivity activity = Robolectric.buildActivity(SmartAppsActivity.class, launch).setup().get();
        MhafController controller = activity.getController();
        WebView webView = controller.getWebView();
        List<String> loaded = new ArrayList<>();
        // Polls at most 150 times with 100 ms sleeps, about 15 seconds, and stops early once the
        // config is ready. Each round idles the main looper so work posted to it can run.
        for (int i = 0; i < 150 && controller.getConfig() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Sampled every round because each new load replaces the last loaded URL; record drops
            // a URL equal to the one before it.
            record(loaded, shadowOf(webView).getLastLoadedUrl());
            Thread.sleep(100);
        }
        // One more sample catches a load made in the last round, or after the loop ended without a
        // config.
        record(loaded, shadowOf(webView).getLastLoadedUrl());
        System.out.println("splash attached after start: " + isSplashAttached(activity));

        // The bridge is looked up under the name page script uses; setAccessible lets the
        // reflective call reach the method even if its class is not public.
        Object scriptApi = shadowOf(webView).getJavascriptInterface("mhafScriptAPI");
        Method onLoadCompleted = scriptApi.getClass().getMethod("onLoadCompleted");
        onLoadCompleted.setAccessible(true);
        onLoadCompleted.invoke(scriptApi);
        // Idles again so work the call posted to the main thread, such as removing the splash, has
        // run before the state is printed.
        shadowOf(Looper.getMainLooper()).idle();

        for (String url : loaded) {
            System.out.println("main WebView loaded: " + url);
        }
        System.out.println("splash attached after onLoadCompleted: " + isSplashAttached(activity));
        AppConfig config = controller.getConfig();
        // The config is still null if it never arrived within the polling window, and tabs may be
        // null too, so both are checked.
        if (config != null) {
            System.out.println("config start URL: " + config.getStartUrl());
            ArrayList<RemoteResource> tabs = config.getTabs();
            for (int i = 0; tabs != null && i < tabs.size(); i++) {
                System.out.println("config tab: " + tabs.get(i).getName() + " -> " + tabs.get(i).getUrl());
            }
        }
    }

    /**
     * True when a direct child of the content view is a ViewGroup whose first child is a WebView
     * that last loaded a URL ending in splash.html. The main WebView sits in such a wrapper too,
     * so the URL check is what tells the two apart.
     */
    private static boolean isSplashAttached(SmartAppsActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ViewGroup) {
                ViewGroup child = (ViewGroup) content.getChildAt(i);
                if (child.getChildCount() > 0 && child.getChildAt(0) instanceof WebView) {
                    String url = shadowOf((WebView) child.getChildAt(0)).getLastLoadedUrl();
                    if (url != null && url.endsWith("splash.html")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Appends url unless it is null or equals the last entry, so repeated polls of an unchanged
     * URL log it once. A URL that comes back after a different one is logged again.
     */
    private static void record(List<String> loaded, String url) {
        if (url != null && (loaded.isEmpty() || !loaded.get(loaded.size() - 1).equals(url))) {
            loaded.add(url);
        }
    }
}
