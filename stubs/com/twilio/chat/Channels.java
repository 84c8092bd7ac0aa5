/*
 * Stand-in for the Twilio Chat SDK (com.twilio.chat), which no registry serves: only the members
 * this app calls, working against the in-memory ChatService.
 */
package com.twilio.chat;

import android.os.Handler;

import com.twilio.chat.internal.HandlerUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel creation and lookup run as requests on the in-memory ChatService thread and answer on
 * the caller's looper, so no remote service is ever reached, unlike the real SDK.
 */
public class Channels {
    private final ChatClient client;

    Channels(ChatClient client) {
        this.client = client;
    }

    public class ChannelBuilder {
        private String friendlyName;
        private String uniqueName;
        private Channel.ChannelType type = Channel.ChannelType.PUBLIC;
        private JSONObject attributes = new JSONObject();

        public ChannelBuilder withFriendlyName(String friendlyName) {
            this.friendlyName = friendlyName;
            return this;
        }

        public ChannelBuilder withUniqueName(String uniqueName) {
            this.uniqueName = uniqueName;
            return this;
        }

        public ChannelBuilder withType(Channel.ChannelType type) {
            this.type = type;
            return this;
        }

        public ChannelBuilder withAttributes(JSONObject attributes) {
            this.attributes = attributes;
            return this;
        }

        /** Creates the channel; a unique name may be taken only once. */
        public void build(CallbackListener<Channel> listener) {
            Handler caller = HandlerUtil.setupListenerHandler();
            ChatService.request(() -> {
                if (uniqueName != null && ChatService.find(uniqueName) != null) {
                    ChatService.fail(caller, listener, 50307, "Channel unique name already exists");
                    return;
                }
                ChatService.ChannelRecord record = new ChatService.ChannelRecord(uniqueName, friendlyName, type, attributes);
                ChatService.channels.put(record.sid, record);
                ChatService.notifyWebhook("onChannelAdded", record);
                Channel channel = client.channel(record);
                caller.post(() -> listener.onSuccess(channel));
            });
        }
    }

    public ChannelBuilder channelBuilder() {
        return new ChannelBuilder();
    }

    /** The channels this client is a member of. */
    public void getUserChannelsList(CallbackListener<Paginator<ChannelDescriptor>> listener) {
        Handler caller = HandlerUtil.setupListenerHandler();
        ChatService.request(() -> {
            // Every matching channel goes into a single Paginator page, whereas the real SDK hands
            // the list back page by page.
            List<ChannelDescriptor> descriptors = new ArrayList<>();
            for (ChatService.ChannelRecord record : ChatService.channels.values()) {
                if (record.members.contains(client.getMyIdentity())) {
                    descriptors.add(new ChannelDescriptor(client, record));
                }
            }
            caller.post(() -> listener.onSuccess(new Paginator<>(descriptors)));
        });
    }

    /** A public channel, or a private one this client is a member of. */
    public void getChannel(String sidOrUniqueName, CallbackListener<Channel> listener) {
        Handler caller = HandlerUtil.setupListenerHandler();
        ChatService.request(() -> {
            ChatService.ChannelRecord record = sidOrUniqueName == null ? null : ChatService.find(sidOrUniqueName);
            if (record == null || (record.type == Channel.ChannelType.PRIVATE && !record.members.contains(client.getMyIdentity()))) {
                ChatService.fail(caller, listener, 50300, "Channel not found");
                return;
            }
            Channel channel = client.channel(record);
            caller.post(() -> listener.onSuccess(channel));
        });
    }
}
