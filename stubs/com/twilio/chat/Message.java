/*
 * Stand-in for the Twilio Chat SDK (com.twilio.chat), which no registry serves: only the members
 * this app calls, working against the in-memory ChatService.
 */
package com.twilio.chat;

import android.os.Handler;

import com.twilio.chat.internal.HandlerUtil;

import org.json.JSONObject;

/**
 * A message here wraps a shared in-memory record, so every member's Message for it sees the same
 * attributes; the stub keeps only sid, author, body and attributes.
 */
public class Message {
    public enum UpdateReason { BODY, ATTRIBUTES }

    public static class Options {
        String body;
        JSONObject attributes = new JSONObject();

        public Options withBody(String body) {
            this.body = body;
            return this;
        }

        public Options withAttributes(JSONObject attributes) {
            this.attributes = attributes;
            return this;
        }
    }

    private final Channel channel;
    final ChatService.MessageRecord record;

    Message(Channel channel, ChatService.MessageRecord record) {
        this.channel = channel;
        this.record = record;
    }

    public static Options options() {
        return new Options();
    }

    public String getSid() {
        return record.sid;
    }

    public String getAuthor() {
        return record.author;
    }

    public String getMessageBody() {
        return record.body;
    }

    public JSONObject getAttributes() {
        synchronized (record) {
            return ChatService.json(record.attributes);
        }
    }

    /** Any member may set a message's attributes; every member hears of it. */
    public void setAttributes(JSONObject attributes, StatusListener listener) {
        Handler caller = HandlerUtil.setupListenerHandler();
        String text = attributes.toString();
        ChatService.request(() -> {
            ChatService.ChannelRecord channelRecord = channel.record;
            if (!channel.isMember() || !channelRecord.messages.contains(record)) {
                ChatService.fail(caller, listener, 50500, "Message not found");
                return;
            }
            synchronized (record) {
                record.attributes = text;
            }
            for (ChatClient member : ChatService.membersOf(channelRecord)) {
                Channel theirs = member.channel(channelRecord);
                Message updated = new Message(theirs, record);
                theirs.notifyListeners(l -> l.onMessageUpdated(updated, UpdateReason.ATTRIBUTES));
            }
            ChatService.succeed(caller, listener);
        });
    }
}
