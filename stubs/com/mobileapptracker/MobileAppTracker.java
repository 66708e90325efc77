package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Tune MobileAppTracker ad-attribution SDK, which is not served here. It keeps
 * what it is given and counts the measured sessions; nothing is sent to a tracking server.
 */
public class MobileAppTracker {

    public final Context context;
    public final String advertiserId;
    public final String conversionKey;
    public String androidId;
    public String packageName;
    public String referralSource;
    public String installReferrer = "";
    public int sessionCount;

    private MobileAppTracker(Context context, String advertiserId, String conversionKey) {
        this.context = context;
        this.advertiserId = advertiserId;
        this.conversionKey = conversionKey;
        this.packageName = context.getPackageName();
    }

    public static MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
        return new MobileAppTracker(context, advertiserId, conversionKey);
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setReferralSources(Activity activity) {
        referralSource = activity.getCallingPackage();
    }

    public void measureSession() {
        sessionCount++;
    }

    public String getInstallReferrer() {
        return installReferrer;
    }
}
