/*
 * Stand-in for the Twilio Chat SDK (com.twilio.chat), which no registry serves: only the members
 * this app calls, working against the in-memory ChatService.
 */
package com.twilio.chat;

import android.os.Handler;

import com.twilio.chat.internal.HandlerUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads, sends and removals run on the ChatService thread against the channel's in-memory record
 * and fan callbacks out to each connected member client.
 */
public class Messages {
    private final Channel channel;

    Messages(Channel channel) {
        this.channel = channel;
    }

    /** The newest count messages, oldest first. */
    public void getLastMessages(int count, CallbackListener<List<Message>> listener) {
        Handler caller = HandlerUtil.setupListenerHandler();
        ChatService.request(() -> {
            if (!channel.isMember()) {
                ChatService.fail(caller, listener, 50400, "Not a member of this channel");
                return;
            }
            List<ChatService.MessageRecord> all = channel.record.messages;
            List<Message> last = new ArrayList<>();
            for (ChatService.MessageRecord m : all.subList(Math.max(0, all.size() - count), all.size())) {
                last.add(new Message(channel, m));
            }
            caller.post(() -> listener.onSuccess(last));
        });
    }

    public void sendMessage(Message.Options options, CallbackListener<Message> listener) {
        Handler caller = HandlerUtil.setupListenerHandler();
        ChatService.request(() -> {
            if (!channel.isMember()) {
                ChatService.fail(caller, listener, 50400, "Not a member of this channel");
                return;
            }
            ChatService.ChannelRecord record = channel.record;
            ChatService.MessageRecord message = new ChatService.MessageRecord(record.nextIndex++,
                    channel.client.getMyIdentity(), options.body, options.attributes);
            record.messages.add(message);
            for (ChatClient member : ChatService.membersOf(record)) {
                Channel theirs = member.channel(record);
                Message added = new Message(theirs, message);
                theirs.notifyListeners(l -> l.onMessageAdded(added));
            }
            Message sent = new Message(channel, message);
            caller.post(() -> listener.onSuccess(sent));
        });
    }

    /** Only its author may remove a message. */
    public void removeMessage(Message message, StatusListener listener) {
        Handler caller = HandlerUtil.setupListenerHandler();
        ChatService.request(() -> {
            ChatService.ChannelRecord record = channel.record;
            if (!channel.isMember() || !record.messages.contains(message.record)) {
                ChatService.fail(caller, listener, 50500, "Message not found");
                return;
            }
            // The real service decides this by role permission, so a channel admin may delete
            // other members' messages; this stub allows the author alone.
            if (!message.record.author.equals(channel.client.getMyIdentity())) {
                ChatService.fail(caller, listener, 50400, "Only the author may remove a message");
                return;
            }
            record.messages.remove(message.record);
            for (ChatClient member : ChatService.membersOf(record)) {
                Channel theirs = member.channel(record);
                Message removed = new Message(theirs, message.record);
                theirs.notifyListeners(l -> l.onMessageDeleted(removed));
            }
            ChatService.succeed(caller, listener);
        });
    }
}
