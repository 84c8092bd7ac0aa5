/*
 * Stand-in for the Twilio Chat service itself, which can't be had: the channels, members and
 * messages of every client in this process, kept in memory. The SDK classes beside it talk to it as
 * the real SDK talks to the service. Its public members are the service's side (what a backend does
 * through Twilio's REST API and webhooks).
 */
package com.twilio.chat;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ChatService {

    /** What a backend hears from the service: onChannelAdded, onChannelUpdated, onChannelDestroyed. */
    public interface Webhook {
        void onChannelEvent(String eventType, String channelSid, JSONObject attributes);
    }

    static final class ChannelRecord {
        final String sid = sid("CH");
        final String uniqueName;
        final String friendlyName;
        final Channel.ChannelType type;
        String attributes;
        final Set<String> members = new LinkedHashSet<>();
        final List<MessageRecord> messages = new ArrayList<>();
        long nextIndex;

        ChannelRecord(String uniqueName, String friendlyName, Channel.ChannelType type, JSONObject attributes) {
            this.uniqueName = uniqueName;
            this.friendlyName = friendlyName;
            this.type = type;
            this.attributes = attributes.toString();
        }
    }

    static final class MessageRecord {
        final String sid = sid("IM");
        final long index;
        final String author;
        final String body;
        String attributes;

        MessageRecord(long index, String author, String body, JSONObject attributes) {
            this.index = index;
            this.author = author;
            this.body = body;
            this.attributes = attributes.toString();
        }
    }

    /** The service's own thread: every request is handled there, in order. */
    static final ExecutorService SERVICE = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "chat-service");
        t.setDaemon(true);
        return t;
    });

    static final Map<String, ChannelRecord> channels = new LinkedHashMap<>();
    static final List<ChatClient> clients = new ArrayList<>();
    private static volatile Webhook webhook;

    private ChatService() {
    }

    public static void setWebhook(Webhook hook) {
        webhook = hook;
    }

    /** Makes someone a member of a channel, as the REST API does (a doctor taking a consultation). */
    public static void addMember(String channelSid, String identity) {
        SERVICE.execute(() -> {
            ChannelRecord record = channels.get(channelSid);
            if (record != null) {
                record.members.add(identity);
            }
        });
    }

    /** Deletes a channel with its messages, as the REST API does; its members hear of it. */
    public static void destroyChannel(String channelSid) {
        SERVICE.execute(() -> destroy(channelSid));
    }

    static void destroy(String channelSid) {
        ChannelRecord record = channels.remove(channelSid);
        if (record == null) {
            return;
        }
        for (ChatClient client : membersOf(record)) {
            client.channelDeleted(record);
        }
        notifyWebhook("onChannelDestroyed", record);
    }

    static void notifyWebhook(String eventType, ChannelRecord record) {
        Webhook hook = webhook;
        if (hook != null) {
            hook.onChannelEvent(eventType, record.sid, json(record.attributes));
        }
    }

    static List<ChatClient> membersOf(ChannelRecord record) {
        List<ChatClient> members = new ArrayList<>();
        for (ChatClient client : clients) {
            if (record.members.contains(client.getMyIdentity())) {
                members.add(client);
            }
        }
        return members;
    }

    static ChannelRecord find(String sidOrUniqueName) {
        for (ChannelRecord record : channels.values()) {
            if (record.sid.equals(sidOrUniqueName) || sidOrUniqueName.equals(record.uniqueName)) {
                return record;
            }
        }
        return null;
    }

    static String sid(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }

    static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a request on the service's thread. */
    static void request(Runnable request) {
        SERVICE.execute(request);
    }

    static void fail(Handler handler, CallbackListener<?> listener, int code, String message) {
        handler.post(() -> listener.onError(new ErrorInfo(code, message)));
    }

    static void fail(Handler handler, StatusListener listener, int code, String message) {
        if (listener != null) {
            handler.post(() -> listener.onError(new ErrorInfo(code, message)));
        }
    }

    static void succeed(Handler handler, StatusListener listener) {
        if (listener != null) {
            handler.post(listener::onSuccess);
        }
    }
}
