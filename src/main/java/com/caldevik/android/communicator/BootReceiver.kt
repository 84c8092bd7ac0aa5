package com.caldevik.android.communicator

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.belsara.caldevik_api.models.persistence.AppDatabase
import com.caldevik.android.util.NotificationHelper
import io.reactivex.schedulers.Schedulers

/**
 * Alarms do not outlive a restart: this schedules every saved medication reminder again.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val appContext = context.applicationContext
        val pending = goAsync()
        AppDatabase.getInstance(appContext)!!.medicationsDao().getAllMedications().firstElement()
            .subscribeOn(Schedulers.io())
            .doFinally { pending.finish() }
            .subscribe { medications ->
                for (m in medications) {
                    val time = m.alarmTime.split(":")
                    if (time.size != 2) continue
                    NotificationHelper.scheduleRepeatingRTCNotification(appContext, time[0].toInt(), time[1].toInt(),
                        NotificationHelper.alarmId(m.prescription_id.toString(), m.cms_medicine_id), m)
                }
            }
    }
}
