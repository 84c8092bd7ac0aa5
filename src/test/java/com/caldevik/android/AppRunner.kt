package com.caldevik.android

import android.app.Activity
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import com.caldevik.android.view.widget.SmartFragmentStatePagerAdapter
import com.belsara.caldevik_api.models.persistence.AppDatabase
import com.caldevik.android.model.User
import android.support.v7.widget.AppCompatSpinner
import android.widget.Spinner
import com.caldevik.android.view.consult.ConsultDoctorGenderPref
import com.caldevik.android.view.consult.ConsultFormFragment
import com.caldevik.android.view.consult.ConsultFragment
import com.caldevik.android.view.mainview.MainActivity
import com.caldevik.android.view.messages.MessagesActivity
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.caldevik.android.service.ServiceGenerator
import okhttp3.OkHttpClient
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

    /** A registered patient, signed in as the app keeps a session, with the main screen open. */
    fun signIn(token: String = TestBackend.register(TestBackend.email()), before: (token: String) -> Unit = {}): MainActivity {
        before(token)
        val user = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
            .fromJson(TestBackend.get("v1-1/get-patient", token).second, User::class.java)
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("key_auth_token", token).putString("key_user", Gson().toJson(user)).commit()
        return launch() as MainActivity
    }

    /** The consult tab's form, filled in, then the doctor's gender; returns the consult screen. */
    fun consult(main: MainActivity, others: Boolean = false): ConsultFragment {
        val form = tab(main, 2) as ConsultFormFragment
        val complaint = form.view!!.findViewById<AppCompatSpinner>(R.id.spinner_complaint)
        complaint.setSelection(if (others) complaint.adapter.count - 1 else 0)
        idle()
        form.view!!.findViewById<EditText>(R.id.edit_others).setText("Rash on both arms")
        form.view!!.findViewById<Spinner>(R.id.spinner_consulting_for).setSelection(1)
        form.view!!.findViewById<View>(R.id.txt_next).performClick()
        idle()
        val gender = form.childFragmentManager.findFragmentByTag("genderpref") as ConsultDoctorGenderPref
        gender.view!!.findViewById<View>(R.id.btn_female).performClick()
        idle()
        return gender.childFragmentManager.findFragmentByTag("consult") as ConsultFragment
    }

    /** The consult screen's chat button, up to the chat screen it opens. */
    fun chat(main: MainActivity): MessagesActivity {
        consult(main).view!!.findViewById<View>(R.id.btn_chat).performClick()
        return next(MessagesActivity::class.java)
    }

    /** Selects one of the main screen's tabs; returns its fragment. */
    fun tab(main: MainActivity, position: Int): Fragment {
        main.findViewById<ViewGroup>(R.id.bottom_tab_layout).getChildAt(position).performClick()
        idle()
        return (main.findViewById<ViewPager>(R.id.viewpager_main).adapter as SmartFragmentStatePagerAdapter).getRegisteredFragment(position)!!
    }

    /** The fragment of this type shown somewhere in the activity, child fragments included. */
    fun <T : Fragment> shown(activity: FragmentActivity, type: Class<T>): T? {
        fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
        return all(activity.supportFragmentManager).filterIsInstance(type).lastOrNull { it.isAdded }
    }

    /** The first view of this type in the tree. */
    fun <T : View> find(root: View, type: Class<T>): T? = when {
        type.isInstance(root) -> type.cast(root)
        root is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { find(root.getChildAt(it), type) }.firstOrNull()
        else -> null
    }

    /** Lays out the list's rows on a tall screen; returns the row at position. */
    fun row(list: RecyclerView, position: Int): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Lays out the list's rows, then taps the row at position (or its view of that id) with a finger. */
    fun tapRow(list: RecyclerView, position: Int, id: Int = View.NO_ID) {
        var target = row(list, position).let { if (id == View.NO_ID) it else it.findViewById(id) }
        var x = target.width / 2f
        var y = target.height / 2f
        while (target !== list) {
            x += target.left; y += target.top
            target = target.parent as View
        }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 10, action, x, y, 0))
        }
        idle()
    }

    /** The app's database is one per process, but each test has an application of its own. */
    fun freshDatabase() =
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)

    /** Runs the main looper until the app has no request in flight for a while. */
    fun settle() {
        var quiet = 0
        waitFor("the app's requests to end") {
            val running = (ServiceGenerator.retrofit.callFactory() as OkHttpClient).dispatcher().runningCallsCount()
            quiet = if (running == 0) quiet + 1 else 0
            quiet >= 5
        }
    }

    private val controllers = java.util.WeakHashMap<Activity, ActivityController<out Activity>>()

    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(type, intent).setup().also { controllers[it.get()] = it }.get()
    }

    /** Closes an activity as Android does once it has finished. */
    fun destroy(activity: Activity) {
        controllers[activity]!!.pause().stop().destroy()
    }

    /** Hands a new intent to a running activity, as a singleTop launch does. */
    fun newIntent(activity: Activity, intent: Intent) {
        controllers[activity]!!.pause().newIntent(intent).resume()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds, as the app's background work comes back. */
    fun waitFor(what: String = "the condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what; dialog: ${dialogText()}")
            Thread.sleep(10)
        }
    }

    /** Waits until an activity of this type is started, passing over others, then starts it. */
    fun <T : Activity> next(type: Class<T>): T = type.cast(start(nextIntent(type)))

    /** Waits until an activity of this type is started, passing over others; returns its intent. */
    fun nextIntent(type: Class<out Activity>): Intent {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        waitFor("${type.simpleName} to start") {
            while (app.peekNextStartedActivity()?.let { it.component?.className != type.name } == true) app.nextStartedActivity
            app.peekNextStartedActivity() != null
        }
        return app.nextStartedActivity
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
