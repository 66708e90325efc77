/*
 * Callbacks that ConnectivityReceiver invokes with its last known network state.
 */
package net.tellalix.sdklite;

public interface ConnectionListener {
    void onDisconnected();

    void onConnected();
}
