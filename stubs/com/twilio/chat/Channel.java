/*
 * Stand-in for the Twilio Chat SDK (com.twilio.chat), which no registry serves: only the members
 * this app calls, working against the in-memory ChatService.
 */
package com.twilio.chat;

import android.os.Handler;

import com.twilio.chat.internal.HandlerUtil;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Channel {
    public enum ChannelType { PUBLIC, PRIVATE }

    public enum UpdateReason { ATTRIBUTES, FRIENDLY_NAME, UNIQUE_NAME, STATUS }

    final ChatClient client;
    final ChatService.ChannelRecord record;
    private final Messages messages;
    final List<ChannelListener> listeners = new CopyOnWriteArrayList<>();

    Channel(ChatClient client, ChatService.ChannelRecord record) {
        this.client = client;
        this.record = record;
        this.messages = new Messages(this);
    }

    public String getSid() {
        return record.sid;
    }

    public ChannelType getType() {
        return record.type;
    }

    public JSONObject getAttributes() {
        synchronized (record) {
            return ChatService.json(record.attributes);
        }
    }

    /** Members only; every member's client hears of the change. */
    public void setAttributes(JSONObject attributes, StatusListener listener) {
        Handler caller = HandlerUtil.setupListenerHandler();
        String text = attributes.toString();
        ChatService.request(() -> {
            if (!isMember()) {
                ChatService.fail(caller, listener, 50400, "Not a member of this channel");
                return;
            }
            synchronized (record) {
                record.attributes = text;
            }
            for (ChatClient member : ChatService.membersOf(record)) {
                member.channelUpdated(record);
            }
            ChatService.notifyWebhook("onChannelUpdated", record);
            ChatService.succeed(caller, listener);
        });
    }

    public Messages getMessages() {
        return messages;
    }

    /**
     * In this stub any client can join, whatever the channel's type, unlike Twilio Chat, where a
     * private channel can be joined only by an invited user or one added through the REST API.
     */
    public void join(StatusListener listener) {
        Handler caller = HandlerUtil.setupListenerHandler();
        ChatService.request(() -> {
            if (ChatService.channels.get(record.sid) != record) {
                ChatService.fail(caller, listener, 50300, "Channel not found");
                return;
            }
            record.members.add(client.getMyIdentity());
            ChatService.succeed(caller, listener);
        });
    }

    /** Deletes the channel, as its creator or a member may. */
    public void destroy(StatusListener listener) {
        Handler caller = HandlerUtil.setupListenerHandler();
        ChatService.request(() -> {
            if (!isMember()) {
                ChatService.fail(caller, listener, 50400, "Not a member of this channel");
                return;
            }
            ChatService.destroy(record.sid);
            ChatService.succeed(caller, listener);
        });
    }

    public void addListener(ChannelListener listener) {
        listeners.add(listener);
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    boolean isMember() {
        return ChatService.channels.get(record.sid) == record && record.members.contains(client.getMyIdentity());
    }

    /** Tells this channel object's listeners, on its client's thread. */
    void notifyListeners(java.util.function.Consumer<ChannelListener> event) {
        client.handler.post(() -> {
            for (ChannelListener l : listeners) {
                event.accept(l);
            }
        });
    }
}
