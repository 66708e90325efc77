/*
 * Tracks network state from connectivity broadcasts and passes it on to registered
 * ConnectionListener objects. onReceive reads the active network from ConnectivityManager, updates
 * the shared connected flag and notifies every listener in the list. addListener also replays the
 * last known state at once, so a listener added late doesn't have to wait for the next broadcast.
 */
package net.tellalix.sdklite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConnectivityReceiver extends BroadcastReceiver {
    protected List<ConnectionListener> listeners = new ArrayList<ConnectionListener>();
    /**
     * Stays null until a broadcast settles a state, and while it is null no listener is called.
     */
    protected Boolean connected = null;

    public ConnectivityReceiver() { }

    private void notifyListeners() {
        Iterator<ConnectionListener> iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            final ConnectionListener listener = iterator.next();
            this.notifyListener(listener);
        }

    }

    private void notifyListener(final ConnectionListener listener) {
        // Null listeners in the list are skipped.
        if(this.connected != null && listener != null) {
            if(this.connected) {
                listener.onConnected();
            } else {
                listener.onDisconnected();
            }
        }

    }

    public void addListener(ConnectionListener listener) {
        this.listeners.add(listener);
        this.notifyListener(listener);
    }

    public void removeListener(ConnectionListener listener) {
        this.listeners.remove(listener);
    }

    public void onReceive(Context context, Intent intent) {
        // A broadcast without extras is ignored entirely: no state change and no notification.
        if(intent != null && intent.getExtras() != null) {
            ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = manager.getActiveNetworkInfo();
            // A network that is still CONNECTING keeps the previous value. Starting from null it
            // stays null, so nothing is sent. Starting from true, listeners hear onConnected
            // again.
            if(ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                this.connected = true;
            } else if(ni == null || ni.getState() != NetworkInfo.State.CONNECTING) {
                this.connected = false;
            }

            this.notifyListeners();
        }

    }
}
