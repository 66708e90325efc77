package com.cyvafen.smartapps;

import android.util.Log;
import android.webkit.JavascriptInterface;

// handler die gebonden wordt aan de window.tuneScriptAPI die kan aangeroepen worden uit hybride javascript componenten
class TuneScriptBridge {

    private SmartAppsActivity activity = null;

    public TuneScriptBridge(SmartAppsActivity anActivity) {
        this.activity = anActivity;
    }

    // geef de install referral code terug die bij de installatie doorgegeven werd aan deze app
    @JavascriptInterface
    public String getInstallReferrer() {
        Log.d("TuneScriptAPI", "getInstallReferrer called");

        String referrer = "";
        if (activity.mobileAppTracker != null) {
            referrer = activity.mobileAppTracker.getInstallReferrer();
            Log.d("TuneScriptAPI", "getInstallReferrer referrer=" + referrer);
        } else {
            Log.d("TuneScriptAPI", "getInstallReferrer mobileAppTracker not initialized -  do a matInit first!");
        }

        return referrer;
    }

    // initialiseer de mobileAppTracker van Tune
    @JavascriptInterface
    public String matInit(String advertiserId, String conversionKey) {
        Log.d("TuneScriptAPI", "matInit called with advertiser_id=" + advertiserId + " no packageName");
        activity.initMobileAppTracker(advertiserId, conversionKey, "");


        return advertiserId;
    }

    // initialiseer de mobileAppTracker van Tune
    @JavascriptInterface
    public String matInit(String advertiserId, String conversionKey, String packageName) {
        Log.d("TuneScriptAPI", "matInit called with advertiser_id=" + advertiserId + " packageName=" + packageName);
        activity.initMobileAppTracker(advertiserId, conversionKey, packageName);


        return advertiserId;
    }

}
