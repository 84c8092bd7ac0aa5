/*
 * Handles incoming FCM messages. Every non-empty data payload goes to the application's RxBus and
 * may raise a system notification, and any notification payload also goes to the bus. A data
 * message of type "end_consultation" that has a title, body and queue token produces a
 * notification that opens MainActivity carrying the token.
 */
package com.caldevik.android.communicator

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat

import com.google.firebase.messaging.RemoteMessage
import com.caldevik.android.CaldeVikApplication
import com.caldevik.android.R
import com.caldevik.android.util.UtilsHelper
import com.caldevik.android.view.mainview.MainActivity

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {
    companion object {
        val TAG = "FirebaseMessagingService"
    }

    private fun createNotification(intent: Intent, title: String, msgBody: String, id: Int) {
        // Create an explicit content Intent that starts the main Activity.

        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP

        // Every notification here shares request code 0, so FLAG_UPDATE_CURRENT overwrites an
        // earlier pending intent's extras with this one's queue token.
        val contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val style = NotificationCompat.BigTextStyle()
        style.bigText(msgBody)
        style.setBigContentTitle(title)

        // The collapsed view always shows the fixed title "CaldeVik"; the message title appears
        // only in the expanded big-text style.
        val notificationBuilder = NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_mm_logo)
                .setContentTitle("CaldeVik")
                .setContentText(msgBody)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setStyle(style)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE or
                        NotificationCompat.DEFAULT_SOUND)
                .setPriority(NotificationCompat.PRIORITY_HIGH)

        // The caller passes id 1, so each new notification replaces the previous one.
        NotificationManagerCompat.from(this).notify(id, notificationBuilder.build())
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {

        if (remoteMessage != null && remoteMessage.data != null && remoteMessage.data.isNotEmpty()) {
            val data = remoteMessage.data
            if (remoteMessage.data != null) {

                val bus = (application as CaldeVikApplication).bus()
                bus.send(data)
                setNotification(remoteMessage)
            }
        }
        // This runs independently of the data branch, so a message carrying both payloads sends
        // two objects to the bus.
        remoteMessage?.notification?.let {
            val bus = (application as CaldeVikApplication).bus()
            bus.send(it)
        }

    }

    private fun setNotification(remoteMessage: RemoteMessage) {
        val type = remoteMessage.data?.get("type")
        // Messages without a type, or with any type other than end_consultation, raise no
        // notification.
        type ?: return
        when (type) {
            "end_consultation" -> {
                // Raised only when title, body and queue_token are all present; the token reaches
                // MainActivity as "extra_queue_token".
                UtilsHelper.safeLet(remoteMessage.notification?.title, remoteMessage.notification?.body,
                        remoteMessage.data?.get("queue_token")) { title: String, body: String, queueToken: String ->

                    val intent = Intent(this, MainActivity::class.java)
                    intent.putExtra("extra_queue_token", queueToken)
                    try {
                        createNotification(intent, title, body, 1)

                    } catch (e: Exception) {

                    }

                }
            }
        }
    }
}
