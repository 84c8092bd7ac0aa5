/*
 * Stand-in for Twilio's AccessManager (com.twilio.accessmanager), which no registry serves: only
 * the members this app calls.
 */
package com.twilio.accessmanager;

public class AccessManager {

    public interface Listener {
        void onTokenWillExpire(AccessManager accessManager);

        void onTokenExpired(AccessManager accessManager);

        void onError(AccessManager accessManager, String error);
    }

    public interface TokenUpdateListener {
        void onTokenUpdated(String token);
    }

    private String token;

    public AccessManager(String token, Listener listener) {
        this.token = token;
    }

    public void addTokenUpdateListener(TokenUpdateListener listener) {
    }

    public void updateToken(String token) {
        this.token = token;
    }

    public boolean isTokenExpired() {
        return false;
    }
}
