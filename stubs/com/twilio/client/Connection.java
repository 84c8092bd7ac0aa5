/*
 * Stand-in for the Twilio Client voice SDK (com.twilio.client), which no registry serves: only the
 * members this app calls.
 */
package com.twilio.client;

import android.os.Parcel;
import android.os.Parcelable;

public class Connection implements Parcelable {

    public void setConnectionListener(ConnectionListener listener) {
    }

    public void accept() {
    }

    public void reject() {
    }

    public void disconnect() {
    }

    public void setMuted(boolean muted) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<Connection> CREATOR = new Creator<Connection>() {
        @Override
        public Connection createFromParcel(Parcel source) {
            return new Connection();
        }

        @Override
        public Connection[] newArray(int size) {
            return new Connection[size];
        }
    };
}
