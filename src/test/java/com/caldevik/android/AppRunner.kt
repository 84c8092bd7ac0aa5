package com.caldevik.android

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts activities the way Android would: from the manifest's launcher, then each activity that
 * the one on screen starts, until none is started; and waits for the app's background work.
 */
object AppRunner {

    /** The launcher activity, as the home screen would start it, and whatever it leads to. */
    fun launch(): Activity {
        TestBackend.server
        val app = RuntimeEnvironment.getApplication()
        var activity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        while (true) {
            idle()
            activity = start(shadowOf(app).nextStartedActivity ?: return activity)
        }
    }

    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds, as the app's background work comes back. */
    fun waitFor(what: String = "the condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Waits until an activity of this type is started, passing over others, then starts it. */
    fun <T : Activity> next(type: Class<T>): T {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        waitFor("${type.simpleName} to start") {
            while (app.peekNextStartedActivity()?.let { it.component?.className != type.name } == true) app.nextStartedActivity
            app.peekNextStartedActivity() != null
        }
        return type.cast(start(app.nextStartedActivity))
    }

    /** The dialog on screen, if any. */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The texts of the dialog on screen, one per line. */
    fun dialogText(): String = dialog()?.window?.decorView?.let { texts(it).joinToString("\n") }.orEmpty()

    /** The top activity, its shown texts, and the texts of a dialog over it. */
    fun screen(activity: Activity): String {
        val lines = arrayListOf("Activity: ${activity.javaClass.simpleName}")
        texts(activity.window.decorView).mapTo(lines) { "  $it" }
        dialog()?.let { lines.add("Dialog:"); lines.add(dialogText().prependIndent("  ")) }
        return lines.joinToString("\n")
    }

    private fun texts(view: View, lines: MutableList<String> = ArrayList()): List<String> {
        if (!view.isShown) return lines
        if (view is TextView) {
            val text = view.text?.toString().orEmpty().ifEmpty { (view as? EditText)?.hint?.let { "[$it]" }.orEmpty() }
            if (text.isNotBlank()) lines.add(text.replace("\n", " / "))
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), lines)
        return lines
    }
}
