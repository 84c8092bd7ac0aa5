/*
 * Stand-in for the Twilio Chat SDK (com.twilio.chat), which no registry serves: only the members
 * this app calls.
 */
package com.twilio.chat;

import org.json.JSONObject;

public class Channel {
    public enum ChannelType { PUBLIC, PRIVATE }

    public enum UpdateReason { ATTRIBUTES, FRIENDLY_NAME, UNIQUE_NAME, STATUS }

    public String getSid() {
        return null;
    }

    public ChannelType getType() {
        return null;
    }

    public JSONObject getAttributes() {
        return null;
    }

    public void setAttributes(JSONObject attributes, StatusListener listener) {
    }

    public Messages getMessages() {
        return null;
    }

    public void join(StatusListener listener) {
    }

    public void addListener(ChannelListener listener) {
    }

    public void removeAllListeners() {
    }
}
