/*
 * Stand-in for the Twilio Client voice SDK (com.twilio.client), which no registry serves: only the
 * members this app calls.
 */
package com.twilio.client;

public class PresenceEvent {
    private final String name;

    PresenceEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
