/*
 * Stand-in for the Twilio Client voice SDK (com.twilio.client), which no registry serves: only the
 * members this app calls.
 */
package com.twilio.client;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class Device implements Parcelable {

    public Connection connect(Map<String, String> parameters, ConnectionListener listener) {
        return null;
    }

    public void setIncomingIntent(PendingIntent intent) {
    }

    public void updateCapabilityToken(String capabilityToken) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel source) {
            return new Device();
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}
