/*
 * Stand-in for the Twilio Client voice SDK (com.twilio.client), which no registry serves: only the
 * members this app calls, working against the in-memory VoiceService.
 */
package com.twilio.client;

import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class Twilio {
    public interface InitListener {
        void onInitialized();

        void onError(Exception e);
    }

    private static boolean initialized;

    private Twilio() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Context context, InitListener listener) {
        initialized = true;
        VoiceService.MAIN.post(listener::onInitialized);
    }

    public static void setLogLevel(int level) {
    }

    /**
     * A device for the client that the capability token names; it starts listening for calls.
     */
    public static Device createDevice(String capabilityToken, DeviceListener listener) {
        Device device = new Device(listener);
        device.updateCapabilityToken(capabilityToken);
        VoiceService.devices.add(device);
        VoiceService.MAIN.post(() -> listener.onStartListening(device));
        return device;
    }

    /** The payload of a capability token (a JWT with client, outgoing and exp), or null. */
    static JSONObject capabilities(String token) {
        try {
            JSONObject payload = new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
            return payload.getLong("exp") * 1000 > System.currentTimeMillis() ? payload : null;
        } catch (Exception e) {
            return null;
        }
    }
}
