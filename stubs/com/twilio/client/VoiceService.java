/*
 * Stand-in for Twilio's voice service, a device and a server that can't be had: the calls of this
 * process, kept in memory with their states. The SDK classes beside it drive them as the real SDK
 * would; its public members are the other side of a call (the backend's Voice URL and whoever is
 * at the far end). Everything happens on the main thread.
 */
package com.twilio.client;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class VoiceService {

    /** The backend's Voice URL: asked once for each call placed, with its parameters. */
    public interface Webhook {
        void onCall(String callSid, String from, Map<String, String> parameters);
    }

    static final Handler MAIN = new Handler(Looper.getMainLooper());
    static final Map<String, Connection> connections = new HashMap<>();
    static final List<Device> devices = new ArrayList<>();
    private static volatile Webhook webhook;

    private VoiceService() {
    }

    public static void setWebhook(Webhook hook) {
        webhook = hook;
    }

    /** The far end hangs up. */
    public static void hangUp(String callSid) {
        Connection connection = connections.get(callSid);
        if (connection != null) {
            connection.end();
        }
    }

    /** Calls the device registered last for a client name; its incoming intent is sent. */
    public static String call(String clientName, Map<String, String> parameters) {
        for (int i = devices.size() - 1; i >= 0; i--) {
            Device device = devices.get(i);
            if (clientName.equals(device.clientName)) {
                Connection connection = new Connection(sid(), device, true, parameters);
                device.ring(connection);
                return connection.callSid;
            }
        }
        return null;
    }

    /** The calls that are not over, by their sid. */
    public static List<Connection> activeCalls() {
        return new ArrayList<>(connections.values());
    }

    static void placed(Connection connection) {
        connections.put(connection.callSid, connection);
        Webhook hook = webhook;
        if (hook != null) {
            hook.onCall(connection.callSid, connection.device.clientName, connection.parameters);
        }
    }

    static String sid() {
        return "CA" + UUID.randomUUID().toString().replace("-", "");
    }
}
