/*
 * Turns an alarm broadcast into a local notification about a medication. onReceive reads a
 * Medications object from the intent's "bundle" extra and builds a PendingIntent that reopens
 * MainActivity. It then posts the notification that buildLocalNotification builds. The intent's
 * alarm id serves as both the PendingIntent request code and the notification id.
 */
package com.caldevik.android.communicator

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat
import android.util.Log

import com.caldevik.android.model.Medications
import com.caldevik.android.util.NotificationHelper
import com.caldevik.android.view.mainview.MainActivity

class AlarmReceiver : BroadcastReceiver() {
    private val TAG = AlarmReceiver::class.java.simpleName
    fun buildLocalNotification(context: Context, pendingIntent :PendingIntent, m: Medications): NotificationCompat.Builder {
      return  NotificationCompat.Builder(context).setContentIntent(pendingIntent)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(m.toTitle())
                .setContentText(m.toDetails())
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
    }


    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    override fun onReceive(context: Context, intent: Intent) {
       var medication= intent.getBundleExtra("bundle").getParcelable<Medications>("extra_prescription_id")

        var pIntent = Intent(context, MainActivity::class.java)
        pIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val alarmId = intent.extras!!.getInt("alarmId")
        Log.e(TAG, "got alarm id $alarmId")
        // Using alarmId as the request code keeps one PendingIntent per alarm. FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing one with the same code.
        var actionIntent = PendingIntent.getActivity(context,alarmId,
                pIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val builder: NotificationCompat.Builder = buildLocalNotification(context, actionIntent,medication)
        var notificationManager: NotificationManager = NotificationHelper.getNotificationManager(context)
        var notification:Notification  = builder.build()

        // A later alarm with the same id replaces this alarm's notification instead of adding a
        // second one.
        notificationManager.notify(alarmId, notification)

    }

}
