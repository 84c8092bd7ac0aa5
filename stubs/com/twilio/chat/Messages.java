/*
 * Stand-in for the Twilio Chat SDK (com.twilio.chat), which no registry serves: only the members
 * this app calls.
 */
package com.twilio.chat;

import java.util.List;

public class Messages {
    public void getLastMessages(int count, CallbackListener<List<Message>> listener) {
    }

    public void sendMessage(Message.Options options, CallbackListener<Message> listener) {
    }

    public void removeMessage(Message message, StatusListener listener) {
    }
}
