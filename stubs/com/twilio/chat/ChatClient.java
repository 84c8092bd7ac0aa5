/*
 * Stand-in for the Twilio Chat SDK (com.twilio.chat), which no registry serves: only the members
 * this app calls, working against the in-memory ChatService.
 */
package com.twilio.chat;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import com.twilio.chat.internal.HandlerUtil;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A client here is just the identity read from its token, a handler and one Channel object per
 * channel, registered with the in-memory ChatService; nothing connects to a network, so no
 * connection or synchronization callbacks are ever sent.
 */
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
    final Handler handler;
    private final Channels channels = new Channels(this);
    private final Map<String, Channel> channelObjects = new HashMap<>();
    private volatile ChatClientListener listener;
    private String fcmToken;

    private ChatClient(String identity, Handler handler) {
        this.identity = identity;
        this.handler = handler;
    }

    /**
     * Connects with an access token; the identity is the one the token names.
     */
    public static void create(Context context, String token, Properties properties, CallbackListener<ChatClient> listener) {
        Handler handler = HandlerUtil.setupListenerHandler();
        ChatService.request(() -> {
            String identity = identityOf(token);
            if (identity == null) {
                ChatService.fail(handler, listener, 20101, "Invalid or expired access token");
                return;
            }
            ChatClient client = new ChatClient(identity, handler);
            ChatService.clients.add(client);
            handler.post(() -> listener.onSuccess(client));
        });
    }

    /** The identity of an unexpired token (a JWT whose payload has identity and exp), or null. */
    static String identityOf(String token) {
        try {
            String[] parts = token.split("\\.");
            JSONObject payload = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
            boolean expired = payload.getLong("exp") * 1000 <= System.currentTimeMillis();
            return expired ? null : payload.getString("identity");
        } catch (Exception e) {
            return null;
        }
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

    /** A new token must name the same identity. */
    public void updateToken(String token, StatusListener listener) {
        Handler caller = HandlerUtil.setupListenerHandler();
        ChatService.request(() -> {
            if (identity.equals(identityOf(token))) {
                ChatService.succeed(caller, listener);
            } else {
                ChatService.fail(caller, listener, 20101, "Invalid or expired access token");
            }
        });
    }

    /**
     * This stub only stores the token, while the real SDK registers it with the service so that
     * push notifications can arrive.
     */
    public void registerFCMToken(String token, StatusListener listener) {
        Handler caller = HandlerUtil.setupListenerHandler();
        ChatService.request(() -> {
            fcmToken = token;
            ChatService.succeed(caller, listener);
        });
    }

    public void unregisterFCMToken(String token, StatusListener listener) {
        Handler caller = HandlerUtil.setupListenerHandler();
        ChatService.request(() -> {
            if (token != null && token.equals(fcmToken)) {
                fcmToken = null;
            }
            ChatService.succeed(caller, listener);
        });
    }

    /** Disconnects: the client hears of nothing more. */
    public void shutdown() {
        listener = null;
        ChatService.request(() -> ChatService.clients.remove(this));
    }

    /** This client's object for a channel, made once so that its listeners stay with it. */
    Channel channel(ChatService.ChannelRecord record) {
        synchronized (channelObjects) {
            Channel channel = channelObjects.get(record.sid);
            if (channel == null || channel.record != record) {
                channel = new Channel(this, record);
                channelObjects.put(record.sid, channel);
            }
            return channel;
        }
    }

    void channelUpdated(ChatService.ChannelRecord record) {
        Channel channel = channel(record);
        handler.post(() -> {
            ChatClientListener l = listener;
            if (l != null) {
                l.onChannelUpdated(channel, Channel.UpdateReason.ATTRIBUTES);
            }
        });
    }

    void channelDeleted(ChatService.ChannelRecord record) {
        Channel channel = channel(record);
        handler.post(() -> {
            ChatClientListener l = listener;
            if (l != null) {
                l.onChannelDeleted(channel);
            }
        });
    }
}
