/*
 * Resets state for each test: before clears the controller singleton and creates a fresh pool for
 * AsyncTask work, and after shuts that pool down. Tests build an activity, then use waitFor to
 * alternate idling the main looper with short sleeps until background results land. They read the
 * app's state through the shadow of the controller's WebView. callBridge and serve let tests reach
 * the page-script bridges and an HTTP server without a real WebView or network.
 */
package net.tellalix.sdklite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;

import com.cyvafen.smartapps.SmartAppsActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Test rule that plays the host's part in the tests: starts the app as the launcher does, runs the
 * main looper, runs the app's background tasks each on its own thread (stopped after each test),
 * switches the network, calls bridge methods as page script would, and serves files on 127.0.0.1.
 */
public final class AppHost extends ExternalResource {

    /**
     * Static so the static helpers and the overridden AsyncTask executor share one pool; replaced
     * in before for every test.
     */
    static ExecutorService executor;

    /** Test activity: SmartApps with timers short enough to run out within a test. */
    public static class ShortTimersActivity extends SmartAppsActivity {
        @Override
        public int getSplashScreenTimeoutInMilliSeconds() {
            return 500;
        }

        @Override
        public int getSoftExitTimeoutInMilliSeconds() {
            return 500;
        }
    }

    @Override
    protected void before() {
        // Clears the controller singleton so the next activity creates a new controller instead of
        // reusing the one from the previous test.
        MhafController.instance = null;
        executor = Executors.newCachedThreadPool();
        // Routes AsyncTask work to this pool, so background tasks run on their own threads
        // alongside the test, and tests wait for their results with waitFor.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @Override
    protected void after() {
        // shutdownNow interrupts tasks still running and drops queued ones, so no task outlives
        // its test.
        executor.shutdownNow();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online is a connected Wi-Fi network; offline removes the active network entirely, so the
        // app finds no network info at all.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    public static Intent launcher() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    public static <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
        // setup drives create, start, postCreate, resume and visible, so the returned controller's
        // activity is already on screen.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Starts SmartApps from the launcher intent and waits until its config is ready. */
    public static SmartAppsActivity startApp() {
        return startApp(launcher());
    }

    public static SmartAppsActivity startApp(Intent intent) {
        final SmartAppsActivity activity = build(SmartAppsActivity.class, intent).get();
        // The config comes from background work, so the looper is pumped until the controller
        // holds it.
        waitFor(() -> activity.getController().getConfig() != null);
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for up to 15 seconds, idling the main looper before each check so results
     * posted from pool threads are delivered. The final assert checks once more, so a condition
     * that became true on the last idle still passes.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    public static String lastUrl(BaseHybridActivity activity) {
        return shadowOf(activity.getController().getWebView()).getLastLoadedUrl();
    }

    public static boolean splashAttached(BaseHybridActivity activity) {
        // With the main WebView present, a second child of the content view is taken to be the
        // splash, since the main view's wrapper fills the first slot.
        return activity.getController().getWebView() != null
                && ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 1;
    }

    /** Calls a method of a JavaScript bridge the way page script does. */
    public static Object callBridge(BaseHybridActivity activity, String bridge, String method, Object... args) throws Exception {
        // Picks a public method with that name and argument count from the object registered under
        // the bridge name. Argument types are not checked, and overloads with equal counts are not
        // told apart.
        Object api = shadowOf(activity.getController().getWebView()).getJavascriptInterface(bridge);
        for (Method m : api.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    // Idles the main looper after the call so any work the bridge posted has run
                    // by the time the result is returned.
                    Object result = m.invoke(api, args);
                    idle();
                    return result;
                } catch (InvocationTargetException e) {
                    // Rethrows the bridge's own exception so tests can catch its real type, such
                    // as the NullPointerException that crashApp throws in DEV.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Serves the given paths and bodies on 127.0.0.1; baseUrl gives the server's address. */
    public static HttpServer serve(Map<String, String> files) throws Exception {
        // Port 0 lets the system pick a free port, which baseUrl reads back; a backlog of 0 uses
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (Map.Entry<String, String> file : files.entrySet()) {
            final byte[] body = file.getValue().getBytes(StandardCharsets.UTF_8);
            // Every request under this path is answered with status 200 and the fixed body. The
            // length is given in bytes, so non-ASCII text is counted correctly.
            server.createContext(file.getKey(), exchange -> {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            });
        }
        server.start();
        return server;
    }

    public static String baseUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
