/*
 * Robolectric tests of chat consultations: the pre-consult form; where the chat button leads
 * depending on availability, profile, plan and balance; a full chat with a doctor; restoring an
 * open consultation; network failures; and sending a photo. Tests reach the consult screen through
 * AppRunner.consult and the chat screen through AppRunner.chat. They act as the doctor with
 * DoctorSide, which takes the form's queue token, joins the channel, sends and reads messages and
 * ends the chat. Failures come from TestBackend.offline, and sendPhoto runs the cropper activity
 * by hand to hand a small PNG back to the chat screen.
 */
package com.caldevik.android.jobs

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.caldevik.android.AppRunner
import com.caldevik.android.CaldeVikApplication
import com.caldevik.android.DoctorSide
import com.caldevik.android.R
import com.caldevik.android.TestBackend
import com.caldevik.android.model.ConsultationForm
import com.caldevik.android.view.consult.ConsultDoctorGenderPref
import com.caldevik.android.view.consult.ConsultFormFragment
import com.caldevik.android.view.consult.ConsultFragment
import com.caldevik.android.view.custom.ImageViewerActivity
import com.caldevik.android.view.mainview.MainActivity
import com.caldevik.android.view.messages.MessagesActivity
import com.caldevik.android.view.messages.OnQueueFragment
import com.caldevik.android.view.no_agent_available.NoAvailableAgentActivity
import com.caldevik.android.view.summary.SummaryFeedback
import com.caldevik.android.view.widget.SettlementDialog
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The ConsultationForm the consult fragment was created with, stored under the same key the
     * chat and call screens carry it.
     */
    private fun ConsultFragment.form() = arguments!!.getParcelable<ConsultationForm>("com.caldevik.channel.form")!!

    private fun Fragment.click(id: Int) = view!!.findViewById<View>(id).performClick()

    @Test
    fun job10_thePreConsultFormAndTheDoctorsGenderLeadToTheConsultScreen() {
        val main = AppRunner.signIn()
        // Tab 2 is the pre-consult form. Choosing the last complaint, the one the form later names
        // "Others", makes ll_others visible.
        val form = AppRunner.tab(main, 2) as ConsultFormFragment
        val complaint = form.view!!.findViewById<AppCompatSpinner>(R.id.spinner_complaint)
        val others = form.view!!.findViewById<View>(R.id.ll_others)
        assertEquals(View.GONE, others.visibility)
        complaint.setSelection(complaint.adapter.count - 1)
        AppRunner.idle()
        assertEquals(View.VISIBLE, others.visibility)

        // others = true fills that section. The form must carry gender "fm", name "Others", the
        // typed description, no queue token yet, and consultForSelf "false".
        val consult = AppRunner.consult(main, others = true)
        assertEquals(ConsultationForm(genderPref = "fm", name = "Others", description = "Rash on both arms", queueToken = null,
            consultForSelf = "false"), consult.form())
    }

    @Test
    fun job11_entitlementAndAvailabilityDecideWhereTheConsultGoes() {
        // no doctor of that gender is free for chat
        TestBackend.post("doctor/availability?username=dr.marquez&chat=false")
        // The finally makes the doctor available for chat again even if the assertions fail, so
        // later tests still find a doctor.
        try {
            AppRunner.consult(AppRunner.signIn()).click(R.id.btn_chat)
            AppRunner.next(NoAvailableAgentActivity::class.java)
        } finally {
            TestBackend.post("doctor/availability?username=dr.marquez&chat=true")
        }

        // an incomplete profile: the profile opens for editing
        val main = AppRunner.signIn(TestBackend.facebookSession())
        AppRunner.consult(main).click(R.id.btn_chat)
        AppRunner.waitFor("the profile's message") { AppRunner.dialogText().contains("Please complete your profile") }
        (AppRunner.dialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        AppRunner.idle()
        assertEquals(1, main.findViewById<android.support.v4.view.ViewPager>(R.id.viewpager_main).currentItem)

        // a server message: no plan left
        AppRunner.consult(AppRunner.signIn { TestBackend.post("v1-1/unsubscribe", token = it) }).click(R.id.btn_chat)
        // The account was unsubscribed before sign-in, so the server's no-plan message must
        // appear.
        AppRunner.waitFor("the server's message") { AppRunner.dialogText().contains("You have no active plan") }

        // a balance owed: settle first
        val owing = AppRunner.consult(AppRunner.signIn { token -> repeat(4) { TestBackend.consultation(token) } })
        owing.click(R.id.btn_chat)
        AppRunner.waitFor("the settlement dialog") { owing.childFragmentManager.findFragmentByTag("settlement") is SettlementDialog }
        assertTrue(AppRunner.dialogText().contains("Please settle the amount of ₱50"))
    }

    @Test
    fun job11_withNoNetworkTheConsultScreenSaysSo() {
        val main = AppRunner.signIn()
        // Opening the consult screen while offline makes its availability request fail, which must
        // show error_user_response.
        TestBackend.offline {
            AppRunner.consult(main)
            AppRunner.waitFor("the availability error") { AppRunner.dialogText().contains(app.getString(R.string.error_user_response)) }
        }
    }

    @Test
    fun job12_consultADoctorByChat() {
        val main = AppRunner.signIn()
        val chat = AppRunner.chat(main)
        val form = chat.intent.getParcelableExtra<ConsultationForm>("com.caldevik.channel.form")!!
        // The chat screen starts with a channel already made, whose sid begins with "CH".
        assertTrue(form.channelSid.startsWith("CH"))

        // waiting in the queue
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val queue = chat.supportFragmentManager.findFragmentById(R.id.queue_container) as OnQueueFragment
        AppRunner.waitFor("the queue number") { (queue.view as TextView).text.matches(Regex("You are number \\d+ in the queue")) }

        // a doctor takes it and names themself in the channel
        val doctor = DoctorSide().apply { take(form.queueToken!!); joinChat() }
        AppRunner.waitFor("the doctor") { chat.findViewById<TextView>(R.id.tv_doctor_name).text.startsWith("Elena Marquez M.D.") }
        assertTrue(chat.supportFragmentManager.findFragmentById(R.id.queue_container) == null)

        // messages both ways; an empty one is not sent; the patient marks the doctor's as seen
        val list = chat.findViewById<RecyclerView>(R.id.message_list_view)
        val hello = doctor.send("Hello, how can I help?")
        // One message from the doctor makes the list hold two items. The app then marks that
        // message by adding a seen_at attribute.
        AppRunner.waitFor("the doctor's message") { list.adapter!!.itemCount == 2 }
        AppRunner.waitFor("the seen mark") { doctor.messages().single { it.sid == hello.sid }.attributes.has("seen_at") }
        val input = chat.findViewById<EditText>(R.id.messageInput)
        // A tap with an empty input must send nothing. After the real message, the doctor has
        // exactly two messages, the input is cleared, and the list holds three items.
        chat.findViewById<View>(R.id.sendButton).performClick()
        input.setText("I have had a fever for two days")
        chat.findViewById<View>(R.id.sendButton).performClick()
        AppRunner.waitFor("the patient's message") { doctor.messages().size == 2 && input.text.isEmpty() && list.adapter!!.itemCount == 3 }
        assertEquals("I have had a fever for two days", doctor.messages().last().messageBody)

        // the patient deletes their own message
        AppRunner.tapRow(list, 2)
        list.findViewHolderForAdapterPosition(2)!!.itemView.performLongClick()
        (AppRunner.dialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        AppRunner.waitFor("the deletion") { doctor.messages().size == 1 && list.adapter!!.itemCount == 2 }

        // the doctor ends the consultation: the summary opens
        doctor.endChat()
        val summary = AppRunner.next(SummaryFeedback::class.java)
        assertEquals(doctor.task["task_id"].asString, summary.intent.getStringExtra("extra_prescription_id"))
        assertTrue(chat.isFinishing)
    }

    @Test
    fun job12_anOpenConsultationCanBeRestoredAndAChatScreenWithoutOneCloses() {
        val main = AppRunner.signIn()
        val first = AppRunner.chat(main)
        // Back asks for confirmation, and accepting it finishes the chat screen. The next chat
        // attempt is then offered a restore of that consultation.
        first.onBackPressed()
        (AppRunner.dialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        AppRunner.idle()
        assertTrue(first.isFinishing)

        // The chat client is kept so the restore can be checked to reuse the same instance.
        val client = CaldeVikApplication.instance.basicClient.chatClient!!
        AppRunner.consult(main).click(R.id.btn_chat)
        AppRunner.waitFor("the offer to restore") { AppRunner.dialogText().contains("restore it?") }
        (AppRunner.dialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        val restored = AppRunner.next(MessagesActivity::class.java)
        assertSame(client, CaldeVikApplication.instance.basicClient.chatClient)
        val form = restored.intent.getParcelableExtra<ConsultationForm>("com.caldevik.channel.form")!!
        // The restored screen must carry the first chat's channel sid and fromRestore, and show no
        // queue fragment.
        assertEquals(first.intent.getParcelableExtra<ConsultationForm>("com.caldevik.channel.form")!!.channelSid, form.channelSid)
        assertTrue(form.fromRestore && restored.supportFragmentManager.findFragmentById(R.id.queue_container) == null)

        // Started with no form extra, MessagesActivity must finish at once.
        assertTrue(AppRunner.start(Intent(app, MessagesActivity::class.java)).isFinishing)
    }

    @Test
    fun job12_withNoNetworkSendingAndUploadingEndWithAnError() {
        val chat = AppRunner.chat(AppRunner.signIn())
        // While offline, both the text send and the photo upload must end with their own error
        // dialogs. Afterwards, no ProgressDialog may still be showing.
        TestBackend.offline {
            chat.findViewById<EditText>(R.id.messageInput).setText("Are you there?")
            chat.findViewById<View>(R.id.sendButton).performClick()
            AppRunner.waitFor("the sending error") { AppRunner.dialogText().contains(app.getString(R.string.error_sending_message)) }
            sendPhoto(chat)
            AppRunner.waitFor("the upload error") { AppRunner.dialogText().contains(app.getString(R.string.error_failed_update_user)) }
        }
        assertTrue(ShadowDialog.getShownDialogs().none { it is ProgressDialog && it.isShowing })
    }

    /** The chat screen's photo button, through the cropper, with a small picture. */
    private fun sendPhoto(chat: MessagesActivity) {
        // The photo button starts the cropper for a result. That request is run as a real
        // CropImageActivity, which in turn starts a picker of its own.
        chat.findViewById<View>(R.id.btn_send_image).performClick()
        val cropRequest = shadowOf(chat).nextStartedActivityForResult.intent
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, cropRequest).setup().get()
        val photo = File(app.cacheDir, "rash.png")
        FileOutputStream(photo).use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The cropper's own picker is answered with an 8 by 8 PNG written to the cache directory.
        shadowOf(cropper).receiveResult(shadowOf(cropper).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The cropper's result code and data are passed back to the chat as the answer to the
        // chat's original request.
        shadowOf(chat).receiveResult(cropRequest, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
    }

    @Test
    fun job13_aPhotoInTheChat() {
        val main = AppRunner.signIn()
        val chat = AppRunner.chat(main)
        val form = chat.intent.getParcelableExtra<ConsultationForm>("com.caldevik.channel.form")!!
        val doctor = DoctorSide().apply { take(form.queueToken!!); joinChat() }
        AppRunner.idle()

        sendPhoto(chat)

        // The upload must reach the doctor as a message whose media_type is "image". It must be
        // the only message, and its path on the test server must serve the file with 200 once the
        // server's base URL is removed.
        AppRunner.waitFor("the image message") { doctor.messages().any { it.attributes.optString("media_type") == "image" } }
        val path = doctor.messages().single().attributes.getString("path")
        assertEquals(200, TestBackend.get(path.removePrefix(TestBackend.server.baseUrl), "").first)

        val list = chat.findViewById<RecyclerView>(R.id.message_list_view)
        AppRunner.waitFor("the image in the list") { list.adapter!!.itemCount == 2 }
        // Tapping the image row must open ImageViewerActivity with that same path in extra_image.
        AppRunner.tapRow(list, 1)
        assertEquals(path, AppRunner.next(ImageViewerActivity::class.java).intent.getStringExtra("extra_image"))
        assertNotNull(chat)
    }
}
