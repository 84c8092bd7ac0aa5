/*
 * Stand-in for the Twilio Chat SDK (com.twilio.chat), which no registry serves: only the members
 * this app calls, working against the in-memory ChatService.
 */
package com.twilio.chat;

import android.os.Handler;

import com.twilio.chat.internal.HandlerUtil;

public class ChannelDescriptor {
    private final ChatClient client;
    private final ChatService.ChannelRecord record;

    ChannelDescriptor(ChatClient client, ChatService.ChannelRecord record) {
        this.client = client;
        this.record = record;
    }

    public void getChannel(CallbackListener<Channel> listener) {
        Handler caller = HandlerUtil.setupListenerHandler();
        ChatService.request(() -> {
            if (ChatService.channels.get(record.sid) != record) {
                ChatService.fail(caller, listener, 50300, "Channel not found");
                return;
            }
            Channel channel = client.channel(record);
            caller.post(() -> listener.onSuccess(channel));
        });
    }
}
