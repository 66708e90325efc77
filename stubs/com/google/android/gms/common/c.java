package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for the Play services availability check. a(Context) gives the result code, 0 when
 * the services are available, as this stand-in's GCM client always is; b(int) tells whether a
 * failing code is one the user can resolve.
 */
public class c {

    public static int a(Context context) {
        return 0;
    }

    public static boolean b(int resultCode) {
        return resultCode == 1 || resultCode == 2 || resultCode == 3;
    }
}
