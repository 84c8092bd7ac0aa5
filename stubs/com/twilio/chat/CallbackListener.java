/*
 * Stand-in for the Twilio Chat SDK (com.twilio.chat), which no registry serves: only the members
 * this app calls.
 */
package com.twilio.chat;

public abstract class CallbackListener<T> {
    public abstract void onSuccess(T result);

    public void onError(ErrorInfo errorInfo) {
    }
}
