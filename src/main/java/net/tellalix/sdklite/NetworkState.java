/*
 * Connection states that retrieveXml checks to choose between a network fetch and the cache.
 */
package net.tellalix.sdklite;

public enum NetworkState {
    CONNECTED,
    NOT_CONNECTED
}
