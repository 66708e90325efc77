package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for the Play services availability check, which asks the device for its Play services
 * APK; the host here has none. isGooglePlayServicesAvailable gives the result code, 0 when the
 * services are available, as this stand-in's GCM client always is; isUserRecoverableError tells
 * whether a failing code is one the user can resolve.
 */
public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    public static boolean isUserRecoverableError(int resultCode) {
        return resultCode == 1 || resultCode == 2 || resultCode == 3;
    }
}
