package com.caldevik.android;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.caldevik.android.chatutils.BasicChatClient;
import com.caldevik.android.communicator.RxBus;
import com.caldevik.android.util.Constants;
import com.google.firebase.FirebaseApp;
import com.twilio.chat.ErrorInfo;

/**
 * The app-wide singleton: the stored session token, the chat client and the event bus.
 */
public class CaldeVikApplication extends Application {

    public static CaldeVikApplication instance;

    private final RxBus bus = new RxBus();
    private BasicChatClient basicClient;

    public static CaldeVikApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // From the google_app_id and related string resources.
        FirebaseApp.initializeApp(this);
    }

    /**
     * The token stored at login under "key_auth_token", or "" when logged out.
     */
    public String getAuthTokenOnly() {
        String token = PreferenceManager.getDefaultSharedPreferences(this).getString(Constants.KEY_AUTH_TOKEN, null);
        return token == null ? "" : token;
    }

    /**
     * The Authorization header value for the backend.
     */
    public String getAuthToken() {
        return "Bearer " + getAuthTokenOnly();
    }

    public synchronized BasicChatClient getBasicClient() {
        if (basicClient == null) {
            basicClient = new BasicChatClient(this);
        }
        return basicClient;
    }

    public RxBus bus() {
        return bus;
    }

    public void showToast(final String message) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }

    public void showError(ErrorInfo errorInfo) {
        showToast(errorInfo.getMessage());
    }
}
