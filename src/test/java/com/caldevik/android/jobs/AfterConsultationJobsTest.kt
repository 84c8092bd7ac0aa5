/*
 * Robolectric tests of what follows a consultation: the summary and rating screen, the settlement
 * dialog when a balance is owed, the consultation history, the prescriptions list and details,
 * emailing a prescription, and medication reminders. Each test creates consultations through
 * TestBackend, signs in with AppRunner and walks the screens. It then checks the results on the
 * server through TestBackend.get, in the medications DAO of AppDatabase, or in Robolectric's alarm
 * and notification shadows. One test replaces the RxJava IO scheduler and error handler, and
 * resetRx restores RxJavaPlugins after every test so those hooks do not carry into the next one.
 * openPrescription is shared by the prescription and reminder tests and returns the details
 * fragment together with its medications list.
 */
package com.caldevik.android.jobs

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import com.belsara.caldevik_api.models.persistence.AppDatabase
import com.caldevik.android.AppRunner
import com.caldevik.android.DoctorSide
import com.caldevik.android.R
import com.caldevik.android.TestBackend
import com.caldevik.android.communicator.AlarmReceiver
import com.caldevik.android.communicator.BootReceiver
import com.caldevik.android.model.Medications
import com.caldevik.android.model.Prescription
import com.caldevik.android.model.UserActivities
import com.caldevik.android.util.TimePickerSpinnerDialog
import com.caldevik.android.view.base.BaseAdapter
import com.caldevik.android.view.doctor.DoctorProfileFragment
import com.caldevik.android.view.history_details.HistoryFragmentDetails
import com.caldevik.android.view.mainview.MainActivity
import com.caldevik.android.view.prescription_details.PrescriptionDetailsFragment
import com.caldevik.android.view.rate.RateFragment
import com.caldevik.android.view.summary.SummaryDetailsFragment
import com.caldevik.android.view.summary.SummaryFeedback
import com.caldevik.android.view.widget.SettlementDialog
import com.google.gson.JsonParser
import com.kyleduo.switchbutton.SwitchButton
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AfterConsultationJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Reads a TextView's text from the fragment's view; it throws if the view is gone.
     */
    private fun Fragment.text(id: Int) = view!!.findViewById<TextView>(id).text.toString()

    /**
     * Index of the first adapter item that passes test. first throws NoSuchElementException when
     * no item does, so a missing row fails the test here.
     */
    private fun rowOf(list: RecyclerView, test: (Any) -> Boolean): Int =
        (list.adapter as BaseAdapter).let { a -> (0 until a.itemCount).first { test(a.getItemByPosition(it)) } }

    /**
     * Opens SummaryFeedback directly after signing in, passing the task id as a string. That is
     * the same form the call and chat tests read back from extra_prescription_id.
     */
    private fun summary(token: String, taskId: Int): SummaryFeedback {
        AppRunner.signIn(token)
        return AppRunner.start(Intent(app, SummaryFeedback::class.java).putExtra("extra_prescription_id", "$taskId")) as SummaryFeedback
    }

    @Test
    fun job15_theSummaryThenARatingOfAtLeastOneStar() {
        val token = TestBackend.register(TestBackend.email())
        val taskId = TestBackend.consultation(token)
        val screen = summary(token, taskId)
        // shown looks up whatever fragment is currently in the container, so it follows the switch
        // from the summary to the rating screen; details also asserts that one is there.
        val shown = { screen.supportFragmentManager.findFragmentById(R.id.child_fragments_container) }
        val details = { shown()!! }
        // Waits for the assessment card to show "Viral infection", the assessment the history test
        // also expects after TestBackend.consultation. This ensures the details have loaded before
        // the doctor's name is checked.
        AppRunner.waitFor("the assessment") {
            shown()?.view?.findViewById<View>(R.id.card_details_assestment)?.findViewById<TextView>(R.id.txt_details)?.text == "Viral infection"
        }
        assertEquals("Elena", details().text(R.id.txt_doctor_name))

        // next replaces the summary with RateFragment in the same container, which is why details
        // can be cast below.
        details().view!!.findViewById<View>(R.id.txt_next).performClick()
        AppRunner.idle()
        val rate = details() as RateFragment
        // Rating with no stars is refused with a toast. After 4 stars and a comment, the screen
        // finishes once the rating is saved.
        rate.view!!.findViewById<View>(R.id.txt_rate).performClick()
        assertEquals("This rating appears to be blank.", ShadowToast.getTextOfLatestToast())
        rate.view!!.findViewById<RatingBar>(R.id.ratingbar_user).rating = 4f
        rate.view!!.findViewById<EditText>(R.id.edt_comment).setText("Very helpful")
        rate.view!!.findViewById<View>(R.id.txt_rate).performClick()
        AppRunner.waitFor("the rating to be saved") { screen.isFinishing }
        // The saved rating and comment are read back from the server's activity record for this
        // task, not from the screen.
        val activity = JsonParser().parse(TestBackend.get("v1-1/get-activity-inner?id=$taskId", token).second).asJsonObject
        assertEquals(4, activity["rating"].asInt)
        assertEquals("Very helpful", activity["comments"].asString)
    }

    @Test
    fun job15_aBalanceOwedOpensTheSettlementDialogAfterTheConsultation() {
        val token = TestBackend.register(TestBackend.email())
        // Four consultations on one account, the same count the chat test uses to leave ₱50 owed.
        // Only the last task's summary is opened.
        val taskId = (1..4).map { TestBackend.consultation(token) }.last()
        val screen = summary(token, taskId)
        AppRunner.waitFor("the summary") { screen.supportFragmentManager.findFragmentById(R.id.child_fragments_container) != null }
        // Opens the rating screen through the activity's own handler rather than a button. The
        // settlement dialog must then appear under the tag "settlement" in the rate fragment's
        // child fragment manager.
        screen.onClickShowRate()
        AppRunner.idle()
        val rate = screen.supportFragmentManager.findFragmentById(R.id.child_fragments_container) as RateFragment
        AppRunner.waitFor("the settlement dialog") { rate.childFragmentManager.findFragmentByTag("settlement") is SettlementDialog }
    }

    /**
     * Runs after every test and removes any scheduler or error hooks a test installed on
     * RxJavaPlugins.
     */
    @After
    fun resetRx() = RxJavaPlugins.reset()

    @Test
    fun job15_theSummaryOpensFromAPrescription() {
        val token = TestBackend.register(TestBackend.email())
        val taskId = TestBackend.consultation(token)
        val main = AppRunner.signIn(token)
        // Builds the intent with SummaryFeedback.createIntent from a Prescription that holds only
        // the task id. SummaryDetailsFragment must end up in the container.
        val screen = AppRunner.start(SummaryFeedback.createIntent(main, Prescription(id = taskId))) as SummaryFeedback
        AppRunner.waitFor("the summary") { screen.supportFragmentManager.findFragmentById(R.id.child_fragments_container) is SummaryDetailsFragment }
    }

    @Test
    fun job15_notesThatArriveWhileTheRatingIsOpenAreFetchedAgainOnTheWayBack() {
        val token = TestBackend.register(TestBackend.email())
        val taskId = TestBackend.consultation(token)
        AppRunner.signIn(token)
        // The TestScheduler replaces the IO scheduler, so background work runs only when
        // triggerActions is called. The test therefore decides how loads and screen switches
        // interleave.
        val io = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { io }
        val crashes = ArrayList<Throwable>()
        // Errors RxJava cannot deliver are collected instead of crashing the run, and none may
        // occur while the rating screen opens.
        RxJavaPlugins.setErrorHandler { crashes.add(it) }
        val screen = AppRunner.start(Intent(app, SummaryFeedback::class.java).putExtra("extra_prescription_id", "$taskId")) as SummaryFeedback
        val shown = { screen.supportFragmentManager.findFragmentById(R.id.child_fragments_container)!! }
        // Releases the summary's first loads, then idles the main looper so their results are
        // applied before next is tapped.
        io.triggerActions()
        AppRunner.idle()
        shown().view!!.findViewById<View>(R.id.txt_next).performClick()
        AppRunner.idle()
        // Work queued while the summary was being replaced runs only now, after the rating screen
        // is up.
        io.triggerActions()
        AppRunner.idle()
        assertEquals(emptyList<Throwable>(), crashes)

        // Back returns to the summary, whose notes must be fetched and shown again once the held
        // IO work runs.
        screen.onBackPressed()
        io.triggerActions()
        AppRunner.idle()
        assertEquals("Viral infection", shown().view!!.findViewById<View>(R.id.card_details_assestment).findViewById<TextView>(R.id.txt_details).text)
    }

    @Test
    fun job16_theConsultationHistoryWithItsNotesAndTheDoctor() {
        // The lambda receives the new account's token and creates a consultation before sign-in
        // completes. Tab 3 is the history, which must reach two items, one of them a
        // UserActivities row.
        val main = AppRunner.signIn { TestBackend.consultation(it) }
        val history = AppRunner.tab(main, 3)
        val list = history.view!!.findViewById<RecyclerView>(R.id.recyleview_history)
        AppRunner.waitFor("the history") { list.adapter!!.itemCount == 2 }
        // Tapping the UserActivities row opens HistoryFragmentDetails, whose assessment must load.
        // Its doctor header then opens DoctorProfileFragment, showing the full name with the
        // title.
        AppRunner.tapRow(list, rowOf(list) { it is UserActivities })
        val details = AppRunner.shown(main, HistoryFragmentDetails::class.java)!!
        AppRunner.waitFor("the notes") {
            details.view!!.findViewById<View>(R.id.include_assesstment).findViewById<TextView>(R.id.txt_details).text == "Viral infection"
        }
        details.view!!.findViewById<View>(R.id.view_header_doctor).performClick()
        AppRunner.idle()
        val doctor = AppRunner.shown(main, DoctorProfileFragment::class.java)!!
        assertEquals("Elena Marquez M.D.", doctor.view!!.findViewById<View>(R.id.item_doctor_header).findViewById<TextView>(R.id.txt_doctor_name).text)
    }

    /** The prescriptions tab, with the prescription of that task opened. */
    private fun openPrescription(main: MainActivity, rows: Int = 3): Pair<PrescriptionDetailsFragment, RecyclerView> {
        // Tab 4 holds the prescriptions. The wait looks for a Prescription item, because the
        // adapter can also hold rows of other types.
        val tab = AppRunner.tab(main, 4)
        val list = tab.view!!.findViewById<RecyclerView>(R.id.recyleview_prescription)
        AppRunner.waitFor("the prescriptions") { (list.adapter as BaseAdapter?)?.let { a -> (0 until a.itemCount).any { a.getItemByPosition(it) is Prescription } } == true }
        AppRunner.tapRow(list, rowOf(list) { it is Prescription })
        val details = AppRunner.shown(main, PrescriptionDetailsFragment::class.java)!!
        val medications = details.view!!.findViewById<RecyclerView>(R.id.recycleview_medications)
        // rows defaults to 3: a TestBackend.consultation prescribes two medicines, and position 0
        // is another row. The one-medicine consultation in job20 therefore passes 2.
        AppRunner.waitFor("the medications") { (medications.adapter as BaseAdapter).itemCount == rows }
        return details to medications
    }

    @Test
    fun job17and18_thePrescriptionsListLeavesOutThoseWithoutMedicationAndOpensOne() {
        var withMedication = 0
        // Two consultations, only the first with medications; its task id is kept so the list can
        // be checked to show that prescription alone.
        val main = AppRunner.signIn { withMedication = TestBackend.consultation(it); TestBackend.consultation(it, medications = false) }
        val list = AppRunner.tab(main, 4).view!!.findViewById<RecyclerView>(R.id.recyleview_prescription)
        AppRunner.waitFor("the prescriptions") { list.adapter!!.itemCount > 0 }
        val adapter = list.adapter as BaseAdapter
        // Keeps the ids of Prescription items only, skipping other row types. It expects just the
        // one with medications.
        assertEquals(listOf(withMedication), (0 until adapter.itemCount).mapNotNull { (adapter.getItemByPosition(it) as? Prescription)?.id })

        val (details, medications) = openPrescription(main)
        AppRunner.waitFor("the doctor") { details.text(R.id.tv_doctor_name).startsWith("Elena Marquez") }
        // Positions 1 and 2 are the two medicines. Each title combines form, quantity, brand and
        // generic name, and strength.
        val titles = (1..2).map { ((medications.adapter as BaseAdapter).getItemByPosition(it) as Medications).toTitle() }
        assertEquals(listOf("Tablet - 10 Biogesic Paracetamol 500mg", "Tablet - 6 Neozep Phenylephrine 10mg"), titles)
    }

    @Test
    fun job19_emailAPrescription() {
        var taskId = 0
        val main = AppRunner.signIn { taskId = TestBackend.consultation(it) }
        val (details, _) = openPrescription(main)
        // Sending the email must turn the button's text to "CLAIMED". The server's prescription
        // details must then report emailed as true.
        details.view!!.findViewById<View>(R.id.btn_send_email).performClick()
        AppRunner.waitFor("the claimed button") { details.text(R.id.btn_send_email) == "CLAIMED" }
        val token = android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("key_auth_token", null)!!
        assertTrue(JsonParser().parse(TestBackend.get("v1-1/get-prescription-details?task_id=$taskId", token).second).asJsonObject["emailed"].asBoolean)
    }

    @Test
    fun job20_medicationRemindersAreScheduledNotifiedCancelledAndBroughtBackAfterAReboot() {
        // Runs before any reminder is saved, since the checks below expect exactly one saved
        // reminder and later none.
        AppRunner.freshDatabase()
        var taskId = 0
        val main = AppRunner.signIn { taskId = TestBackend.consultation(it) }
        val (details, medications) = openPrescription(main)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val dao = AppDatabase.getInstance(app)!!.medicationsDao()
        // Row 1 is the first medicine. Its switch is kept so its state can be checked after the
        // row is rebound below.
        val switch = AppRunner.row(medications, 1).findViewById<SwitchButton>(R.id.switch_medication_alarm)

        // on: a time, a saved reminder, a daily alarm
        switch.isChecked = true
        AppRunner.idle()
        // The switch opens this time picker. Confirming 8:30 must save one reminder with alarmTime
        // "08:30" and this task's id as prescription_id.
        val picker = AppRunner.dialog() as TimePickerSpinnerDialog
        picker.updateTime(8, 30)
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        AppRunner.waitFor("the saved reminder") { dao.getAllMedications().blockingFirst().size == 1 }
        val saved = dao.getAllMedications().blockingFirst().single()
        assertEquals("08:30" to taskId, saved.alarmTime to saved.prescription_id)
        // single fails if anything other than this one alarm is scheduled. It must repeat every
        // INTERVAL_DAY, and BootReceiver must be switched on with it.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, BootReceiver::class.java)))

        // the alarm goes off: a notification that opens the main screen
        AlarmReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        // The saved intent of the alarm, handed to AlarmReceiver above, must post exactly one
        // notification. It is titled with the medicine, and tapping it starts MainActivity.
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("Tablet - 10 Biogesic Paracetamol 500mg", shadowOf(notification).contentTitle)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // a recycled row shows its own medication and tells no other
        val row = medications.getChildViewHolder(AppRunner.row(medications, 1))
        (medications.adapter as BaseAdapter).onBindViewHolder(row, 2)
        // After the held view is bound to position 2, its switch shows that medicine's own state,
        // off. The saved reminder stays untouched. The view is then bound back to position 1.
        assertFalse(switch.isChecked)
        assertEquals(1, dao.getAllMedications().blockingFirst().size)
        (medications.adapter as BaseAdapter).onBindViewHolder(row, 1)

        // after a reboot the reminder is scheduled again
        (app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(alarm.operation)
        // Cancelling the alarm and broadcasting BOOT_COMPLETED must lead to exactly one alarm
        // scheduled again from the saved reminder.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        AppRunner.waitFor("the alarm again") { alarms.scheduledAlarms.size == 1 }

        // off: the reminder is deleted and its alarm cancelled, once the screen has heard of it
        val known = BaseAdapter::class.java.getDeclaredField("saveMedications").apply { isAccessible = true }
        // saveMedications is a private field of BaseAdapter, read by reflection; the switch is
        // turned off only once that list is non-empty.
        AppRunner.waitFor("the screen to know the reminder") { (known.get(medications.adapter) as List<*>).isNotEmpty() }
        // The row is looked up again rather than reusing the switch held above.
        AppRunner.row(medications, 1).findViewById<SwitchButton>(R.id.switch_medication_alarm).isChecked = false
        // Turning the reminder off must delete it from the DAO and leave no alarm scheduled, while
        // the details fragment stays attached.
        AppRunner.waitFor("the reminder to go") { dao.getAllMedications().blockingFirst().isEmpty() }
        assertNull(alarms.scheduledAlarms.firstOrNull())
        assertTrue(details.isAdded)
    }

    /** A consultation whose doctor prescribes one medicine of that CMS id. */
    private fun consultation(token: String, cmsMedicineId: Int) {
        // Builds the consultation step by step to choose the medicine. It gets a queue token from
        // the server, links a channel with gender "fm" and type chat, has a doctor take it, then
        // prescribes one Solmux capsule with the given cms_medicine_id.
        val queueToken = JsonParser().parse(TestBackend.get("v1-1/generate-queue-token", token).second).asJsonObject["queue_token"].asString
        TestBackend.server.linkChannel(queueToken, "CH$queueToken", "fm", "chat")
        DoctorSide().take(queueToken)
        TestBackend.post("doctor/prescribe?queue_token=$queueToken",
            json = """{"concern":"Cough","medications":[{"brand_name":"Solmux","form":"Capsule","cms_medicine_id":$cmsMedicineId}]}""")
    }

    @Test
    fun job20_aReminderForAMedicineWithALongIdIsScheduledAndCancelled() {
        AppRunner.freshDatabase()
        // The consultation has a single medicine, so openPrescription waits for 2 rows instead of
        // 3.
        val main = AppRunner.signIn { consultation(it, cmsMedicineId = 2000000000) }
        val (_, medications) = openPrescription(main, rows = 2)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Confirming the picker without setting a time must schedule exactly one alarm for this
        // medicine.
        AppRunner.row(medications, 1).findViewById<SwitchButton>(R.id.switch_medication_alarm).isChecked = true
        AppRunner.idle()
        (AppRunner.dialog() as TimePickerSpinnerDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(1, alarms.scheduledAlarms.size)
        val known = BaseAdapter::class.java.getDeclaredField("saveMedications").apply { isAccessible = true }
        AppRunner.waitFor("the screen to know the reminder") { (known.get(medications.adapter) as List<*>).isNotEmpty() }
        // Once the adapter knows the reminder, switching it off must leave no alarm scheduled.
        AppRunner.row(medications, 1).findViewById<SwitchButton>(R.id.switch_medication_alarm).isChecked = false
        assertNull(alarms.scheduledAlarms.firstOrNull())
    }
}
