package net.tellalix.sdklite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stores the referrer of the install-referrer broadcast that the store app sends after an
 * install, so ScriptApi.getReferrer and logBuildInfo can read it.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        Log.d("MHAFInstallReferrerRcvr", "onReceive referrer=" + referrer);
        new PreferenceStore(context).setReferrer(referrer);
    }
}
