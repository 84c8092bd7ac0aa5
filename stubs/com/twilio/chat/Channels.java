/*
 * Stand-in for the Twilio Chat SDK (com.twilio.chat), which no registry serves: only the members
 * this app calls.
 */
package com.twilio.chat;

import org.json.JSONObject;

public class Channels {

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

        public void build(CallbackListener<Channel> listener) {
        }
    }

    public ChannelBuilder channelBuilder() {
        return new ChannelBuilder();
    }

    public void getUserChannelsList(CallbackListener<Paginator<ChannelDescriptor>> listener) {
    }

    public void getChannel(String sidOrUniqueName, CallbackListener<Channel> listener) {
    }
}
