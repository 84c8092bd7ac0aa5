/*
 * Stand-in for the Twilio Chat SDK (com.twilio.chat), which no registry serves: only the members
 * this app calls.
 */
package com.twilio.chat;

import android.content.Context;

public class ChatClient {
    public enum ConnectionState { CONNECTING, CONNECTED, DISCONNECTED, DENIED, FATAL_ERROR }

    public enum SynchronizationStatus { STARTED, CHANNELS_COMPLETED, COMPLETED, FAILED }

    public static class Properties {
        private final String region;

        Properties(String region) {
            this.region = region;
        }

        public String getRegion() {
            return region;
        }

        public static class Builder {
            private String region = "us1";

            public Builder setRegion(String region) {
                this.region = region;
                return this;
            }

            public Properties createProperties() {
                return new Properties(region);
            }
        }
    }

    private final String identity;
    private final Channels channels = new Channels();
    private ChatClientListener listener;

    ChatClient(String identity) {
        this.identity = identity;
    }

    public static void create(Context context, String token, Properties properties, CallbackListener<ChatClient> listener) {
    }

    public String getMyIdentity() {
        return identity;
    }

    public Channels getChannels() {
        return channels;
    }

    public void setListener(ChatClientListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        this.listener = null;
    }

    public void updateToken(String token, StatusListener listener) {
    }

    public void registerFCMToken(String token, StatusListener listener) {
    }

    public void unregisterFCMToken(String token, StatusListener listener) {
    }

    public void shutdown() {
    }
}
