/*
 * Checked exception carrying a message, which is logged at verbose level as soon as an instance is
 * constructed, whether or not it is thrown.
 */
package net.tellalix.sdklite;

import android.util.Log;

public class SdkLiteException extends Exception {

    private  final String TAG = "MHAFException";

    public SdkLiteException (String message) {
        super(message);
        Log.v(TAG, "MHAFException message=" + message);
    }
}
