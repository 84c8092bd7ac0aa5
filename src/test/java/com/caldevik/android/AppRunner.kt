package com.caldevik.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Starts activities the way Android would: from the manifest's launcher, then each activity that
 * the one on screen starts, until none is started.
 */
object AppRunner {
    private val controllers = ArrayList<ActivityController<out Activity>>()

    /** The launcher activity, as the home screen would start it, and whatever it leads to. */
    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /** Starts the intent's activity and follows the activities started after it. */
    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        var activity: Activity = Robolectric.buildActivity(type, intent).setup().also { controllers.add(it) }.get()
        return follow() ?: activity
    }

    /** Runs the main looper, then starts the activity that was started last, if any. */
    fun follow(): Activity? {
        idle()
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return null
        return start(next)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The activity on top, its shown texts, and the texts of a dialog over it. */
    fun screen(activity: Activity): String {
        val lines = arrayListOf("Activity: ${activity.javaClass.simpleName}")
        texts(activity.window.decorView, lines)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            lines.add("Dialog:")
            dialog.window?.decorView?.let { texts(it, lines) }
        }
        return lines.joinToString("\n")
    }

    private fun texts(view: View, lines: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView) {
            val text = view.text?.toString().orEmpty().ifEmpty { (view as? EditText)?.hint?.let { "[$it]" }.orEmpty() }
            if (text.isNotBlank()) lines.add("  " + text.replace("\n", " / "))
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), lines)
    }
}
