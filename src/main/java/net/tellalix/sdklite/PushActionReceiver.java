/*
 * Broadcast receiver that hands the intent's extras to the activity's pushAction, but only for
 * intents whose action is exactly "push_action". Every other action is ignored.
 */
package net.tellalix.sdklite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

class PushActionReceiver extends BroadcastReceiver {

    private BaseHybridActivity pushListener = null;

    public PushActionReceiver(BaseHybridActivity listener) {
        pushListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("push_action")) {
            Log.v("MHAFGCMPushActionRcvr", "onReceive, call pushAction...");
            // The extras may be null when the sender attached none; they are passed on unchanged.
            Bundle extras = intent.getExtras();

            pushListener.pushAction(extras);

        }
    }
}
