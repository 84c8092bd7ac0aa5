/*
 * Stand-in for Twilio's AccessManager (com.twilio.accessmanager), which no registry serves: only
 * the members this app calls. It reads the token's expiry (a JWT's exp) and warns before it.
 */
package com.twilio.accessmanager;

import android.os.Handler;
import android.util.Base64;

import com.twilio.chat.internal.HandlerUtil;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccessManager {

    public interface Listener {
        void onTokenWillExpire(AccessManager accessManager);

        void onTokenExpired(AccessManager accessManager);

        void onError(AccessManager accessManager, String error);
    }

    public interface TokenUpdateListener {
        void onTokenUpdated(String token);
    }

    /** How long before expiry onTokenWillExpire comes. */
    static final long WARNING_MILLIS = 3 * 60 * 1000;

    private final Listener listener;
    private final List<TokenUpdateListener> updateListeners = new CopyOnWriteArrayList<>();
    private final Handler handler = HandlerUtil.setupListenerHandler();
    private final Runnable willExpire;
    private final Runnable expired;
    private long expiresAt;

    public AccessManager(String token, Listener listener) {
        this.listener = listener;
        willExpire = () -> listener.onTokenWillExpire(this);
        expired = () -> listener.onTokenExpired(this);
        setToken(token);
    }

    public void addTokenUpdateListener(TokenUpdateListener listener) {
        updateListeners.add(listener);
    }

    public void updateToken(String token) {
        if (setToken(token)) {
            for (TokenUpdateListener l : updateListeners) {
                l.onTokenUpdated(token);
            }
        }
    }

    public boolean isTokenExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }

    private boolean setToken(String token) {
        handler.removeCallbacks(willExpire);
        handler.removeCallbacks(expired);
        try {
            JSONObject payload = new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
            expiresAt = payload.getLong("exp") * 1000;
        } catch (Exception e) {
            expiresAt = 0;
            handler.post(() -> listener.onError(this, "Invalid access token"));
            return false;
        }
        long left = expiresAt - System.currentTimeMillis();
        handler.postDelayed(willExpire, Math.max(0, left - WARNING_MILLIS));
        handler.postDelayed(expired, Math.max(0, left));
        return true;
    }
}
