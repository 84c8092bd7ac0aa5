/*
 * Robolectric tests of voice consultations: placing a call from the consult screen, the doctor or
 * the patient ending it, mute and speaker, the network banner, and an incoming call. The call
 * helper presses the consult screen's call button and goes through the RECORD_AUDIO permission
 * request, granting it by hand. It then waits on VoiceService until a call carrying the form's
 * queue token is connected. VoiceService and DoctorSide play the far end: the doctor takes the
 * queue token and prescribes, and hangUp or call produce the events ClientActivity must handle.
 */
package com.caldevik.android.jobs

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.caldevik.android.AppRunner
import com.caldevik.android.DoctorSide
import com.caldevik.android.R
import com.caldevik.android.TestBackend
import com.caldevik.android.model.ConsultationForm
import com.caldevik.android.view.call.ClientActivity
import com.caldevik.android.view.mainview.MainActivity
import com.caldevik.android.view.summary.SummaryFeedback
import com.twilio.client.Connection
import com.twilio.client.VoiceService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class CallJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** From the consult screen's call button, through the microphone permission, to the call screen. */
    private fun call(main: MainActivity): Pair<ClientActivity, Connection> {
        AppRunner.consult(main).view!!.findViewById<View>(R.id.btn_call).performClick()
        // RECORD_AUDIO must be the only permission requested. It is granted on the shadow
        // application, and the result is handed to MainActivity with the request's own code, as
        // the system would do.
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val screen = AppRunner.next(ClientActivity::class.java)
        // The call is matched by the queue token in the form ClientActivity was started with. This
        // way a call left from an earlier step in the same test is not picked up.
        val queueToken = screen.intent.getParcelableExtra<ConsultationForm>("com.caldevik.channel.form")!!.queueToken
        AppRunner.waitFor("the call to connect") {
            VoiceService.activeCalls().any { it.parameters["queuetoken"] == queueToken && it.state == Connection.State.CONNECTED }
        }
        return screen to VoiceService.activeCalls().single { it.parameters["queuetoken"] == queueToken }
    }

    /**
     * The resource id the button's drawable was created from, used to tell which icon is showing.
     */
    private fun ClientActivity.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun job14_consultADoctorByVoiceCallUntilTheDoctorHangsUp() {
        val (screen, connection) = call(AppRunner.signIn())
        // The call's parameters are what the app sent when dialing: the preferred doctor gender
        // "fm", and the To value taken from client_call_to.
        assertEquals("fm", connection.parameters["doctorgender"])
        assertEquals(app.getString(R.string.client_call_to), connection.parameters["To"])

        // The doctor takes the call's queue token and prescribes with five minutes. The service
        // then hangs up, which must open SummaryFeedback for the doctor's task and finish the call
        // screen.
        val doctor = DoctorSide("dr.lindqvist").apply { take(connection.parameters["queuetoken"]!!) }
        doctor.prescribe(minutes = 5)
        VoiceService.hangUp(connection.callSid)
        val summary = AppRunner.next(SummaryFeedback::class.java)
        assertEquals(doctor.task["task_id"].asString, summary.intent.getStringExtra("extra_prescription_id"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun job14_muteSpeakerAndTheNetworkBanner() {
        val (screen, connection) = call(AppRunner.signIn())
        // Mute toggles: one tap mutes the connection and swaps in the clicked icon, and a second
        // tap unmutes it.
        screen.findViewById<View>(R.id.button_mute).performClick()
        assertTrue(connection.isMuted)
        assertEquals(R.drawable.ic_mic_clicked, screen.icon(R.id.button_mute))
        screen.findViewById<View>(R.id.button_mute).performClick()
        assertTrue(!connection.isMuted)

        // The speaker button turns on the system speakerphone and swaps in its clicked icon.
        screen.findViewById<View>(R.id.button_speaker).performClick()
        assertTrue((app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn)
        assertEquals(R.drawable.ic_volume_clicked, screen.icon(R.id.button_speaker))

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Marks the active network as disconnected and tells every registered callback the network
        // was lost. The status banner must then show "Disconnected".
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED))
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        val banner = screen.findViewById<TextView>(R.id.textview_status)
        AppRunner.waitFor("the banner") { banner.visibility == View.VISIBLE && banner.text == "Disconnected" }
    }

    @Test
    fun job14_thePatientHangsUpAndAnIncomingCallShowsItsDialog() {
        // Registered under a name so the patient can be called as "RosaSantos" through
        // VoiceService.call below.
        val main = AppRunner.signIn(TestBackend.register(TestBackend.email(), name = "Rosa Santos"))
        val (screen, connection) = call(main)
        // The speaker is turned on first, so the closed screen has audio state to give back.
        screen.findViewById<View>(R.id.button_speaker).performClick()
        // Hanging up from the patient's side must disconnect the connection and finish the call
        // screen.
        screen.findViewById<View>(R.id.button_hangup).performClick()
        AppRunner.idle()
        assertEquals(Connection.State.DISCONNECTED, connection.state)
        assertTrue(screen.isFinishing)
        // once closed, the screen gives back the audio mode and no longer takes calls
        AppRunner.destroy(screen)
        assertEquals(AudioManager.MODE_NORMAL, (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode)
        assertNull(VoiceService.call("RosaSantos", mapOf("From" to "dr.lindqvist")))

        // A second call opens a new ClientActivity, and the doctor then calls the patient.
        val (again, _) = call(main)
        val callSid = VoiceService.call("RosaSantos", mapOf("From" to "dr.lindqvist"))!!
        // The ClientActivity intent started for the incoming call is handed to the screen already
        // open. That screen must show the incoming call dialog, and accepting it connects that
        // call.
        AppRunner.newIntent(again, AppRunner.nextIntent(ClientActivity::class.java))
        assertTrue(AppRunner.dialogText().contains("Incoming call"))
        (AppRunner.dialog() as android.support.v7.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        AppRunner.idle()
        assertEquals(Connection.State.CONNECTED, VoiceService.activeCalls().single { it.callSid == callSid }.state)
    }
}
