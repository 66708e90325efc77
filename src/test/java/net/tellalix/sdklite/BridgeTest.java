/*
 * Each test starts an activity, calls mhafScriptAPI methods by reflection as page script would,
 * and checks the WebView shadow, the finishing state or the stored referrer. Tests that need a
 * second activity reset MhafController.instance so a new controller is created.
 */
package net.tellalix.sdklite;

import static net.tellalix.sdklite.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyvafen.smartapps.SmartAppsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mhafScriptAPI bridge as page script calls it, and the install referrer. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void bridgeClearsHistoryAndExits() throws Exception {
        SmartAppsActivity activity = startApp();
        callBridge(activity, "mhafScriptAPI", "clearWebViewHistory");
        assertTrue(shadowOf(activity.getController().getWebView()).wasClearHistoryCalled());
        // hardExitApp has finished the activity by the time callBridge returns, because callBridge
        // idles the looper after the call.
        callBridge(activity, "mhafScriptAPI", "hardExitApp");
        assertTrue(activity.isFinishing());

        MhafController.instance = null;
        final ShortTimersActivity soft = build(ShortTimersActivity.class, launcher()).get();
        // softExitApp only starts the exit timer; the activity finishes once ShortTimersActivity's
        // 500 ms soft-exit timeout runs out on a pool thread.
        callBridge(soft, "mhafScriptAPI", "softExitApp");
        assertFalse(soft.isFinishing());
        waitFor(soft::isFinishing);
    }

    @Test
    public void crashAppOnlyCrashesInDevOrTest() throws Exception {
        SmartAppsActivity prod = startApp();
        // In PROD crashApp returns normally and leaves the activity running; in DEV it throws a
        // NullPointerException, which callBridge rethrows unwrapped.
        callBridge(prod, "mhafScriptAPI", "crashApp");
        assertFalse(prod.isFinishing());

        MhafController.instance = null;
        AppStartTest.DevActivity dev = build(AppStartTest.DevActivity.class, launcher()).get();
        try {
            callBridge(dev, "mhafScriptAPI", "crashApp");
            fail("crashApp did not crash in DEV");
        } catch (NullPointerException expected) {
            // the deliberate crash
        }
    }

    @Test
    public void installReferrerBroadcastReachesThePage() throws Exception {
        SmartAppsActivity activity = startApp();
        assertEquals("", callBridge(activity, "mhafScriptAPI", "getReferrer"));
        // The broadcast is aimed at the app's own package so its install-referrer receiver stores
        // the value; getReferrer is empty until then.
        app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app().getPackageName()).putExtra("referrer", "utm_source=test"));
        idle();
        assertEquals("utm_source=test", callBridge(activity, "mhafScriptAPI", "getReferrer"));
    }
}
