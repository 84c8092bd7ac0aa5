/*
 * Stand-in for the Twilio Chat SDK (com.twilio.chat), which no registry serves: only the members
 * this app calls.
 */
package com.twilio.chat;

import org.json.JSONObject;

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

    public static Options options() {
        return new Options();
    }

    public String getSid() {
        return null;
    }

    public String getAuthor() {
        return null;
    }

    public String getMessageBody() {
        return null;
    }

    public JSONObject getAttributes() {
        return null;
    }

    public void setAttributes(JSONObject attributes, StatusListener listener) {
    }
}
