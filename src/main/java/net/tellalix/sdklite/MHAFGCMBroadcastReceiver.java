/*
 * Receives GCM broadcasts, stores the delivering context in a static field, and forwards the
 * intent to MHAFGCMIntentService under a wake lock that the service releases once it has handled
 * it.
 */
package net.tellalix.sdklite;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class MHAFGCMBroadcastReceiver extends WakefulBroadcastReceiver {

    /**
     * Set only in onReceive; null until the first push reaches this process, and read by the
     * service for lookups.
     */
    private static Context appContext = null;

    public static Context getAppContext() {
        return MHAFGCMBroadcastReceiver.appContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("MHAFGCMBroadcastRcvr", "onReceive");
        MHAFGCMBroadcastReceiver.appContext = context;

        ComponentName comp = new ComponentName(context.getPackageName(),
                MHAFGCMIntentService.class.getName());

        // Start the service, keeping the device awake while it is launching.
        Log.d("MHAFGCMBroadcastRcvr", "startWakefulService");
        // The intent is re-targeted at the service component with its extras intact.
        startWakefulService(context, intent.setComponent(comp));
    }
}
