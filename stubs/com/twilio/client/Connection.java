/*
 * Stand-in for the Twilio Client voice SDK (com.twilio.client), which no registry serves: only the
 * members this app calls, working against the in-memory VoiceService.
 */
package com.twilio.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.Map;

/**
 * Calls are only bookkeeping in the in-memory VoiceService and carry no audio: accepting,
 * rejecting and disconnecting just change the state and post listener callbacks to VoiceService's
 * main handler.
 */
public class Connection implements Parcelable {
    public enum State { PENDING, CONNECTING, CONNECTED, DISCONNECTED }

    final String callSid;
    final Device device;
    final boolean incoming;
    final Map<String, String> parameters;
    private ConnectionListener listener;
    private State state;
    private boolean muted;

    Connection(String callSid, Device device, boolean incoming, Map<String, String> parameters) {
        this.callSid = callSid;
        this.device = device;
        this.incoming = incoming;
        this.parameters = parameters;
        this.state = incoming ? State.PENDING : State.CONNECTING;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public String getCallSid() {
        return callSid;
    }

    public Map<String, String> getParameters() {
        return Collections.unmodifiableMap(parameters);
    }

    public State getState() {
        return state;
    }

    public boolean isMuted() {
        return muted;
    }

    /** Answers an incoming call. */
    public void accept() {
        if (state == State.PENDING) {
            state = State.CONNECTED;
            VoiceService.MAIN.post(() -> {
                if (listener != null) {
                    listener.onConnected(this);
                }
            });
        }
    }

    public void reject() {
        if (state == State.PENDING) {
            end();
        }
    }

    public void disconnect() {
        end();
    }

    /**
     * Only the flag changes here, whereas the real SDK mutes the microphone.
     */
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /** An outgoing call: connecting, then connected once the service has it. */
    void start() {
        VoiceService.MAIN.post(() -> {
            listener.onConnecting(this);
            VoiceService.placed(this);
            state = State.CONNECTED;
            listener.onConnected(this);
        });
    }

    void fail(int errorCode, String error) {
        state = State.DISCONNECTED;
        VoiceService.MAIN.post(() -> listener.onDisconnected(this, errorCode, error));
    }

    void end() {
        if (state == State.DISCONNECTED) {
            return;
        }
        state = State.DISCONNECTED;
        VoiceService.connections.remove(callSid);
        VoiceService.MAIN.post(() -> {
            if (listener != null) {
                listener.onDisconnected(this);
            }
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Within the process, a parcel carries which call this is. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callSid);
    }

    public static final Creator<Connection> CREATOR = new Creator<Connection>() {
        @Override
        public Connection createFromParcel(Parcel source) {
            return VoiceService.connections.get(source.readString());
        }

        @Override
        public Connection[] newArray(int size) {
            return new Connection[size];
        }
    };
}
