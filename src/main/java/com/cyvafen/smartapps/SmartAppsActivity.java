/*
 * Configures a hybrid WebView activity by answering the base class's getters with fixed settings:
 * environment, config URLs, splash timing, caching, fullscreen and an offline fallback page. In
 * onCreate it exposes a TuneScriptBridge to page script as tuneScriptAPI. Through that bridge the
 * page calls matInit, which reaches initMobileAppTracker and stores a MobileAppTracker in a shared
 * field. After that, initMobileAppTracker and every onResume pass through resumeMobileAppTracker
 * to set referral sources and measure a session. Before the first matInit the field is null, and
 * resume tracking does nothing.
 */
package com.cyvafen.smartapps;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.mobileapptracker.MobileAppTracker;

import net.tellalix.sdklite.BaseHybridActivity;
import net.tellalix.sdklite.Environment;

/**
 * Each override below returns a constant or a value built from constants, so changing app
 * behaviour here means editing return values, not adding state.
 */
public class SmartAppsActivity extends BaseHybridActivity {

    private String logTag = "SmartAppsActivity";

    /**
     * Upper bound on the splash screen, 35 seconds; the lower bound of 2000 ms comes from
     * getSplashScreenWaitTimeInMilliseconds.
     */
    private final int splashTimeoutMillis = 35000;

    /**
     * Set to true by the first call of getOfflineAlternativeContent and never reset on this
     * instance; a recreated activity starts again at false.
     */
    private boolean offlineContentShown = false;

    // Set on the page script's bridge thread and read on the main thread
    public volatile MobileAppTracker mobileAppTracker = null;

    /**
     * On DEV or TEST, returns the backend URL that stores this device's push registration id; otherwise empty.
     */
    @Override
    public String getStoreRegistrationIdUrl(String registrationId) {
        // Any environment other than DEV or TEST leaves this empty string as the result.
        String url = "";
        if (getEnvironment() == Environment.DEV || getEnvironment() == Environment.TEST) {
            // The device label is brand, model and build increment joined by hyphens in that
            // order.
            String device = Build.BRAND + "-" + Build.MODEL + "-" + Build.VERSION.INCREMENTAL;
            url = "http://test1.backend.example/pl/webapi/smartapps_push_store_regid?device=" + device + "&registration_id=" + registrationId;
        }

        return url;
    }

    @Override
    public Environment getEnvironment() {
        // Hard-wired to PROD, so the DEV/TEST branches in getStoreRegistrationIdUrl and
        // getSenderId are skipped unless a subclass overrides this.
        return Environment.PROD;
    }

    // -----------------------------------------------------------------------
    // Tune App Tracking
    // -----------------------------------------------------------------------

    /**
     * Initialize the Tune MAT object.
     *
     * @param advertiserId
     * @param conversionKey
     * @param packageName optional package name, ignored when empty
     */
    public void initMobileAppTracker(String advertiserId, String conversionKey, String packageName) {
        // The secure-settings ANDROID_ID is read on each call and handed to the tracker below.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        Log.d(logTag, "initializeMobileAppTracker advertiser_id=" + advertiserId + " android_id=" + androidId + " packageName=" + packageName);
        // The field is overwritten on every call, so a second matInit from the page replaces the
        // tracker reference that resume tracking and the bridge read.
        mobileAppTracker = MobileAppTracker.init(getApplicationContext(), advertiserId, conversionKey);
        mobileAppTracker.setAndroidId(androidId);
        // Null or empty packageName skips setPackageName; the two-argument matInit passes "" to
        // take this path.
        if (packageName != null && !packageName.isEmpty()) {
            mobileAppTracker.setPackageName(packageName);
            Log.d(logTag, "initializeMobileAppTracker does a setPackageName(" + packageName + ")");
        }
        // A session is measured right after init, because onResume may already have run while the
        // field was still null.
        resumeMobileAppTracker();
    }

    // -----------------------------------------------------------------------
    // Override SDKLite getters
    // -----------------------------------------------------------------------

    @Override
    public String getDevConfigUrl() {
        return "http://test1.backend.example/sdklite/smartapps_config.xml";
    }

    @Override
    public String getTestConfigUrl() {

        return "http://test1.backend.example/sdklite/smartapps_config.xml";
    }

    @Override
    public String getStagingConfigUrl() {
        return "https://interfaceeditor.backend.example/pl/svt/si/portalgt/po/exchangegt/resources/sdklite/smartapps_config.xml";
    }

    @Override
    public String getProdConfigUrl() {

        return "https://wapsbts.backend.example/pl/svt/si/portalint/po/exchangegt/resources/sdklite/smartapps_config.xml";
    }

    @Override
    public boolean isActionBarVisible() {
        return false;
    }


    // -----------------------------------------------------------------------
    // SDKLite Screen
    // -----------------------------------------------------------------------

    @Override
    public boolean getDisplaySplashScreen() {
        return true;
    }

    @Override
    public boolean isCacheEnabled() {
        return true;
    }


    /**
     * Maximum time the SplashScreen is shown.
     *
     * @return
     */
    @Override
    public int getSplashScreenTimeoutInMilliSeconds() {
        Log.v(logTag, "getSplashScreenTimeoutInMilliSeconds() return " + splashTimeoutMillis);
        return splashTimeoutMillis;
    }

    /**
     * Minimum time the SplashScreen is shown.
     *
     * @return
     */
    @Override
    public int getSplashScreenWaitTimeInMilliseconds() {
        // Minimum splash duration of 2 seconds.
        return 2000;
    }

    // -----------------------------------------------------------------------
    // SDKLite Screen
    // -----------------------------------------------------------------------

    @Override
    public String getSenderId() {
        if (getEnvironment() == Environment.DEV || getEnvironment() == Environment.TEST) {
        }
        // The same placeholder sender id is returned for every environment.
        return "YOUR_GCM_SENDER_ID";
    }


    @Override
    public boolean isOfflineModeAllowed() {
        return true;
    }

    @Override
    public boolean isFullscreen() {
        return true;
    }

    /**
     * Returns the offline walkthrough page the first time, null afterwards.
     *
     * @return
     */
    @Override
    public String getOfflineAlternativeContent() {
        // First call returns the bundled walkthrough page; every later call on this instance
        // returns null.
        if (!offlineContentShown)
        {
            offlineContentShown = true;        // so alternative content can only be shown once
            Log.d(logTag, "getOfflineAlternativeContent - request to show Offline content");
            return "file:///android_asset/walkthrough/walkthrough.html";
        } else {
            Log.d(logTag, "getOfflineAlternativeContent - Offline content was already shown");
            return null;
        }
    }


    @Override
    public boolean isDebugMode() {
        return true;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @SuppressLint("AddJavascriptInterface")
    @Override
    public void onCreate(Bundle aSavedInstanceState) {

        // The bridge is added only after super.onCreate has run, and the controller's WebView is
        // reached through it.
        super.onCreate(aSavedInstanceState);

        Log.d(logTag, "adding tuneScriptAPI JavaScript binding");
        // Page script sees the bridge's @JavascriptInterface methods as window.tuneScriptAPI; the
        // bridge keeps this activity to reach initMobileAppTracker and the tracker field.
        getController().getWebView().addJavascriptInterface(new TuneScriptBridge(this), "tuneScriptAPI");
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d(logTag, "onResume");
        // Every return to the foreground re-measures a session once a tracker exists.
        resumeMobileAppTracker();
    }

    public void resumeMobileAppTracker() {
        // Null until the page has called matInit, so earlier resumes only log nothing and return.
        if (mobileAppTracker != null) {
            Log.d(logTag, "resumeMobileAppTracker calling mobileAppTracker.setReferralSources/measureSession");
            mobileAppTracker.setReferralSources(this);
            mobileAppTracker.measureSession();
        }
    }

}
