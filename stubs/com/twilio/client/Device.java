/*
 * Stand-in for the Twilio Client voice SDK (com.twilio.client), which no registry serves: only the
 * members this app calls, working against the in-memory VoiceService.
 */
package com.twilio.client;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Device implements Parcelable {
    private final DeviceListener listener;
    private PendingIntent incomingIntent;
    private boolean outgoingAllowed;
    String clientName;

    Device(DeviceListener listener) {
        this.listener = listener;
    }

    /**
     * Places a call; the backend's Voice URL hears of it with these parameters. Without a valid
     * capability for outgoing calls, it ends at once with an error.
     */
    public Connection connect(Map<String, String> parameters, ConnectionListener listener) {
        Connection connection = new Connection(VoiceService.sid(), this, false, new HashMap<>(parameters));
        connection.setConnectionListener(listener);
        if (!outgoingAllowed) {
            connection.fail(31205, "The capability token does not allow outgoing calls");
        } else {
            connection.start();
        }
        return connection;
    }

    public void setIncomingIntent(PendingIntent intent) {
        incomingIntent = intent;
    }

    public void updateCapabilityToken(String capabilityToken) {
        JSONObject capabilities = Twilio.capabilities(capabilityToken);
        outgoingAllowed = capabilities != null && capabilities.optBoolean("outgoing");
        clientName = capabilities == null ? null : capabilities.optString("client");
        if (capabilities == null) {
            VoiceService.MAIN.post(() -> listener.onStopListening(this, 31204, "Invalid capability token"));
        }
    }

    /** Stops listening: calls to this device's client name no longer reach it. */
    public void release() {
        VoiceService.devices.remove(this);
    }

    void ring(Connection connection) {
        VoiceService.connections.put(connection.callSid, connection);
        PendingIntent intent = incomingIntent;
        if (intent == null) {
            return;
        }
        try {
            intent.send(null, 0, new Intent().putExtra("com.twilio.client.Device", this)
                    .putExtra("com.twilio.client.Connection", connection));
        } catch (PendingIntent.CanceledException e) {
            connection.end();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Within the process, a parcel carries which device this is. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(VoiceService.devices.indexOf(this));
    }

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel source) {
            return VoiceService.devices.get(source.readInt());
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}
