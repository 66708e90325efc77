/*
 * Checks the tuneScriptAPI bridge. getInstallReferrer returns an empty string until the tracker
 * holds a referrer, and then returns that value. matInit fills the activity's mobileAppTracker
 * with the ids, the package name and the device's ANDROID_ID, and returns the advertiser id. Each
 * resume counts one more session.
 */
package com.cyvafen.smartapps;

import static net.tellalix.sdklite.AppHost.*;
import static org.junit.Assert.*;

import android.provider.Settings;

import net.tellalix.sdklite.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The tuneScriptAPI bridge as page script calls it. */
@RunWith(RobolectricTestRunner.class)
public class TuneScriptBridgeTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void matInitMakesTheTrackerAndResumeMeasuresASession() throws Exception {
        ActivityController<SmartAppsActivity> app = build(SmartAppsActivity.class, launcher());
        SmartAppsActivity activity = app.get();
        assertEquals("", callBridge(activity, "tuneScriptAPI", "getInstallReferrer"));
        assertEquals("adv1", callBridge(activity, "tuneScriptAPI", "matInit", "adv1", "key1"));
        assertEquals("adv1", activity.mobileAppTracker.advertiserId);
        assertEquals("key1", activity.mobileAppTracker.conversionKey);
        assertEquals("com.cyvafen.smartapps", activity.mobileAppTracker.packageName);
        assertEquals(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID),
                activity.mobileAppTracker.androidId);
        // matInit itself already counted the first session; the pause and resume below add the
        // second.
        assertEquals(1, activity.mobileAppTracker.sessionCount);
        app.pause().resume();
        assertEquals(2, activity.mobileAppTracker.sessionCount);
        activity.mobileAppTracker.installReferrer = "utm_source=tune";
        assertEquals("utm_source=tune", callBridge(activity, "tuneScriptAPI", "getInstallReferrer"));

        // The three-argument overload replaces both ids and uses the given package name instead of
        // the app's own.
        callBridge(activity, "tuneScriptAPI", "matInit", "adv2", "key2", "com.example.other");
        assertEquals("adv2", activity.mobileAppTracker.advertiserId);
        assertEquals("com.example.other", activity.mobileAppTracker.packageName);
    }
}
