/*
 * Stand-in for the Twilio Client voice SDK (com.twilio.client), which no registry serves: only the
 * members this app calls.
 */
package com.twilio.client;

public interface ConnectionListener {
    void onConnecting(Connection connection);

    void onConnected(Connection connection);

    void onDisconnected(Connection connection);

    void onDisconnected(Connection connection, int errorCode, String error);
}
