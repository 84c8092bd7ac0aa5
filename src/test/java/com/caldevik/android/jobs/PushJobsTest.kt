/*
 * Robolectric tests that take two push paths end to end against TestBackend. In the first, a
 * Firebase registration token is planted in FirebaseInstanceId's own store. The test then checks
 * that the server's key for this device holds that token, first after sign-in and again after a
 * token refresh. In the second, an end-of-consultation message is handed straight to the messaging
 * service. The test checks that it yields a bus event and exactly one system notification, and
 * that the notification's intent, once started, leads to SummaryFeedback for the right
 * prescription. Both tests rely on server state kept in TestBackend.server across the calls within
 * a test.
 */
package com.caldevik.android.jobs

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.caldevik.android.AppRunner
import com.caldevik.android.TestBackend
import com.caldevik.android.communicator.FirebaseInstanceService
import com.caldevik.android.communicator.FirebaseMessagingService
import com.caldevik.android.util.CommonUtils
import com.caldevik.android.view.mainview.MainActivity
import com.caldevik.android.view.summary.SummaryFeedback
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.Metadata
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushJobsTest {
    /**
     * A getter, so each access asks the current Robolectric environment for its application
     * instead of holding one from construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** What the push service's registration leaves for the app: a token in FirebaseInstanceId's store. */
    private fun issueToken(token: String) {
        // The private members reached below must exist under these names in the Firebase library
        // on the class path. Otherwise getDeclaredField or getDeclaredMethod throws and every test
        // that calls this fails.
        val iid = FirebaseInstanceId.getInstance()
        val type = FirebaseInstanceId::class.java
        // get(null) reads the field without an instance, which Java reflection allows only for a
        // static field.
        val store = type.getDeclaredField("store").apply { isAccessible = true }.get(null)
        val subtype = type.getDeclaredMethod("getSubtype").apply { isAccessible = true }.invoke(iid)
        val metadata = type.getDeclaredField("metadata").apply { isAccessible = true }.get(iid) as Metadata
        // saveToken takes five Strings: the instance's subtype, the default sender id of the
        // default FirebaseApp, "*", the token and the app version code. These are passed in that
        // order.
        store.javaClass.getMethod("saveToken", String::class.java, String::class.java, String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(store, subtype, Metadata.getDefaultSenderId(FirebaseApp.getInstance()), "*", token, metadata.appVersionCode)
    }

    @Test
    fun job26_aNewTokenAndTheMainScreensStartRecordTheDevice() {
        val email = TestBackend.email()
        // The token is planted before sign-in so that it is already in the store when the app
        // looks it up after signing in.
        issueToken("fcm-token-1")
        val token = TestBackend.register(email)
        AppRunner.signIn(token)
        // CommonUtilsTest shows genId returns the same id on repeated calls, so this is the device
        // id the app sent with its key.
        val device = CommonUtils.genId(app)
        // The server's key map is polled until it holds fcm-token-1 under this device id, instead
        // of being checked just once.
        AppRunner.waitFor("the key from the main screen") { TestBackend.server.fcmKeys(email)[device] == "fcm-token-1" }
        // Here token is the session token from register, not the FCM token, and it must not appear
        // in any captured log message.
        assertTrue(ShadowLog.getLogs().none { it.msg.contains(token) })

        // The new token is planted before onTokenRefresh so the service finds fcm-token-2 when it
        // runs. The wait below expects it to replace fcm-token-1 under the same device id.
        issueToken("fcm-token-2")
        Robolectric.buildService(FirebaseInstanceService::class.java).create().get().onTokenRefresh()
        AppRunner.waitFor("the refreshed key") { TestBackend.server.fcmKeys(email)[device] == "fcm-token-2" }
    }

    @Test
    fun job27_anEndOfConsultationPushPostsANotificationThatOpensTheSummary() {
        val token = TestBackend.register(TestBackend.email())
        val taskId = TestBackend.consultation(token)
        val queueToken = TestBackend.queueToken(taskId, token)
        AppRunner.signIn(token).finish()
        val received = ArrayList<Any>()
        // Every bus event is collected from here on. The subscription must exist before the
        // message is delivered, or the event checked below is never seen.
        com.caldevik.android.CaldeVikApplication.instance.bus().toObservable().subscribe { received.add(it) }

        // The gcm.n.* entries give the RemoteMessage a notification part with this title and body.
        // The type and queue_token entries stay in its data.
        val message = Bundle().apply {
            putString("type", "end_consultation"); putString("queue_token", queueToken)
            putString("gcm.n.e", "1"); putString("gcm.n.title", "Consultation ended"); putString("gcm.n.body", "Your prescription is ready")
        }
        // The service is built by Robolectric and called directly, so no real FCM delivery takes
        // part.
        Robolectric.buildService(FirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(message))
        assertTrue(received.any { it is Map<*, *> && it["queue_token"] == queueToken })

        // single() fails the test if no notification was posted or if more than one was.
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("Your prescription is ready", shadowOf(notification).contentText)
        // savedIntent is the intent the notification's PendingIntent would launch. It targets
        // MainActivity, so MainActivity itself has to route on to SummaryFeedback.
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        AppRunner.start(opened)
        val summary = AppRunner.next(SummaryFeedback::class.java)
        // The prescription id travels as the task id written as a string.
        assertEquals("$taskId", summary.intent.getStringExtra("extra_prescription_id"))
    }
}
