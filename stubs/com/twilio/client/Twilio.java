/*
 * Stand-in for the Twilio Client voice SDK (com.twilio.client), which no registry serves: only the
 * members this app calls.
 */
package com.twilio.client;

import android.content.Context;

public final class Twilio {
    public interface InitListener {
        void onInitialized();

        void onError(Exception e);
    }

    private Twilio() {
    }

    public static boolean isInitialized() {
        return false;
    }

    public static void initialize(Context context, InitListener listener) {
    }

    public static void setLogLevel(int level) {
    }

    public static Device createDevice(String capabilityToken, DeviceListener listener) {
        return null;
    }
}
