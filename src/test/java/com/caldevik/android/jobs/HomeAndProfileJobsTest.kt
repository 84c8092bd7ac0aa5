/*
 * Robolectric tests that drive the signed-in app through the home feed, the news list, profile
 * editing, the photo upload, the medical history, vouchers and unsubscribing. Each result is
 * checked on screen and in the patient record on the test backend. Each test signs in through
 * AppRunner, reaches a tab or activity, acts on its views, and then polls with AppRunner.waitFor
 * until the screen or the backend shows the expected value. Sign-in stores the auth token in
 * default shared preferences, and patient() and the direct backend calls read it from there, so
 * they work only after signIn. Tests that swap RxJava schedulers or the error handler depend on
 * resetRx to undo that after each test.
 */
package com.caldevik.android.jobs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.caldevik.android.AppRunner
import com.caldevik.android.R
import com.caldevik.android.TestBackend
import com.caldevik.android.model.HomeFeed
import com.caldevik.android.model.News
import com.caldevik.android.model.User
import com.caldevik.android.util.CommonUtils
import com.caldevik.android.view.base.BaseAdapter
import com.caldevik.android.view.history_details.HistoryFragmentDetails
import com.caldevik.android.view.home.HomeFragment
import com.caldevik.android.view.login.LoginActivity
import com.caldevik.android.view.mainview.MainActivity
import com.caldevik.android.view.news.NewsListFragment
import com.caldevik.android.view.news_details.NewsDetailsFragment
import com.caldevik.android.view.prescription_details.PrescriptionDetailsFragment
import com.caldevik.android.view.profile.ProfileFragment
import com.caldevik.android.view.registration_medication_history.RegistrationMedicalHistory
import com.caldevik.android.view.unsubscribe.UnsubscribeActivity
import com.caldevik.android.view.voucher.VoucherActivity
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.theartofdev.edmodo.cropper.CropImageActivity
import com.tsongkha.spinnerdatepicker.DatePicker
import com.tsongkha.spinnerdatepicker.DatePickerDialog
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HomeAndProfileJobsTest {
    /**
     * These are getters, so each read goes to the current test's application and preferences.
     * Reading token throws if no sign-in has stored "key_auth_token".
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    private val token get() = prefs.getString("key_auth_token", null)!!

    /**
     * Clears the scheduler and error-handler hooks that some tests install, so a TestScheduler
     * cannot hold back work in later tests.
     */
    @After
    fun resetRx() = RxJavaPlugins.reset()

    /**
     * Fetches the patient record fresh on each call, taking the response body from the pair's
     * second element. The waitFor loops call it repeatedly, so every poll sees the latest saved
     * state.
     */
    private fun patient() = JsonParser().parse(TestBackend.get("v1-1/get-patient", token).second).asJsonObject

    /**
     * Returns the first adapter position whose item passes test. If no item matches, first throws
     * NoSuchElementException, which fails the test.
     */
    private fun rowOf(adapter: BaseAdapter, test: (Any) -> Boolean): Int =
        (0 until adapter.itemCount).first { test(adapter.getItemByPosition(it)) }

    private fun Fragment.text(id: Int) = view!!.findViewById<TextView>(id).text.toString()

    @Test
    fun job8_theHomeFeedShowsTheUserNewsAndConsultationsAndOpensThem() {
        // The setup lambda gets the new token and creates a consultation before the main screen
        // opens, so the feed has an "activity" entry and the chat count is "2".
        val main = AppRunner.signIn { TestBackend.consultation(it) }
        val home = AppRunner.tab(main, 0) as HomeFragment
        val list = home.view!!.findViewById<RecyclerView>(R.id.recycleview_home)
        val adapter = list.adapter as BaseAdapter
        AppRunner.waitFor("the feed") { (0 until adapter.itemCount).any { (adapter.getItemByPosition(it) as? HomeFeed)?.type == "activity" } }
        AppRunner.waitFor("the counts") { (adapter.getItemByPosition(0) as User).numOfChat == "2" }

        // Position 0 is the User header that shows the remaining counts. Tapping it is expected to
        // move the main pager to page 1.
        AppRunner.tapRow(list, 0)
        val header = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("2 chats left", header.findViewById<TextView>(R.id.txt_num_chats).text.toString())
        assertEquals("15 minutes call left", header.findViewById<TextView>(R.id.txt_num_calls).text.toString())
        assertEquals(1, main.findViewById<android.support.v4.view.ViewPager>(R.id.viewpager_main).currentItem)

        // Each feed type is paired with the detail fragment it must open. News rows are tapped on
        // their R.id.news_item child, and the others on the row itself (View.NO_ID). Popping the
        // child back stack returns to the feed before the next type is tried.
        for ((type, screen) in listOf("news" to NewsDetailsFragment::class.java, "prescription" to PrescriptionDetailsFragment::class.java,
            "activity" to HistoryFragmentDetails::class.java)) {
            AppRunner.tapRow(list, rowOf(adapter) { (it as? HomeFeed)?.type == type }, if (type == "news") R.id.news_item else View.NO_ID)
            AppRunner.waitFor("$type to open") { AppRunner.shown(main, screen) != null }
            home.childFragmentManager.popBackStackImmediate()
        }
    }

    @Test
    fun job8_aPremiumUserSeesNoCounts() {
        // The gateway accepts charges only while the sign-in setup posts the 4999 payment for
        // subscription 4, which makes the user premium. After that it goes back to refusing.
        TestBackend.server.paymentGateway = { _, _ -> true }
        val main = AppRunner.signIn { TestBackend.post("v1-1/save-payment-nonce?amount=4999&subscription_id=4&payment_method_nonce=paid", token = it) }
        TestBackend.server.paymentGateway = { _, _ -> false }
        val list = AppRunner.tab(main, 0).view!!.findViewById<RecyclerView>(R.id.recycleview_home)
        AppRunner.waitFor("the plan") { ((list.adapter as BaseAdapter).getItemByPosition(0) as User).isPremium }
        AppRunner.tapRow(list, 0)
        // For a premium user, the ll_load block in the header must be hidden.
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ll_load).visibility)
    }

    @Test
    fun job8_repliesThatComeAfterTheMainScreenIsClosedReachNoScreen() {
        // This builds a queued consultation and its queue token. It then signs in and finishes
        // that main screen, so the main screen built below is a fresh instance.
        val token = TestBackend.register(TestBackend.email())
        val taskId = TestBackend.consultation(token)
        val queueToken = TestBackend.queueToken(taskId, token)
        AppRunner.signIn(token).finish()
        // IO work is parked on a TestScheduler, so nothing scheduled on io runs until
        // triggerActions.
        val io = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { io }
        val crashes = ArrayList<Throwable>()
        // Errors that RxJava cannot deliver go to this handler, so they are collected here and do
        // not crash the test.
        RxJavaPlugins.setErrorHandler { crashes.add(it) }
        // The main screen gets the queue token and goes through its whole lifecycle to destroy
        // before any of its IO has run.
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("extra_queue_token", queueToken))
            .setup().pause().stop().destroy()
        // The held IO work runs only now, after destroy. The test passes only if no error was
        // collected and no activity was started.
        io.triggerActions()
        AppRunner.idle()
        assertEquals(emptyList<Throwable>(), crashes)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun job8_aRejectedSessionOpensTheLoginScreenOnceAfterTheMainScreenWasPausedAndResumed() {
        val main = AppRunner.signIn()
        // Two new intents are delivered to the running main screen before the session is revoked.
        repeat(2) { AppRunner.newIntent(main, Intent(app, MainActivity::class.java)) }
        // Logging out on the backend invalidates the token that the app still holds, so the next
        // request made from tab 3 is rejected.
        TestBackend.post("v1-1/logout", token = token)
        AppRunner.tab(main, 3)
        // Exactly one LoginActivity must follow. An empty nextStartedActivity afterwards shows
        // that no second login screen was launched.
        AppRunner.nextIntent(LoginActivity::class.java)
        AppRunner.settle()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun job9_readTheNewsWhichIsPolledAgainAfterAPause() {
        val clock = TestScheduler()
        // With the computation scheduler replaced, the news polling timer fires only when the test
        // advances the clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val main = AppRunner.signIn()
        val home = AppRunner.tab(main, 0) as HomeFragment
        home.onTapSeeAll()
        AppRunner.idle()
        val news = AppRunner.shown(main, NewsListFragment::class.java)!!
        val list = news.view!!.findViewById<RecyclerView>(R.id.recyleview_news)
        AppRunner.tapRow(list, 0)
        val adapter = list.adapter as BaseAdapter
        // The list is ready once five News items are in the adapter.
        AppRunner.waitFor("the news") { (0 until adapter.itemCount).count { adapter.getItemByPosition(it) is News } == 5 }

        val codes = ArrayList<Int>()
        // Integer events posted on the application bus are recorded here. A non-empty list later
        // shows that a poll ran.
        com.caldevik.android.CaldeVikApplication.instance.bus().toObservable().subscribe { if (it is Int) codes.add(it) }
        // Pausing and then starting the fragment mimics leaving and returning. Advancing five
        // seconds lets the restarted poll fire.
        news.onPause()
        news.onStart()
        clock.advanceTimeBy(5, TimeUnit.SECONDS)
        AppRunner.waitFor("a poll after the pause") { codes.isNotEmpty() }

        AppRunner.tapRow(list, rowOf(adapter) { it is News })
        val details = AppRunner.shown(main, NewsDetailsFragment::class.java)!!
        AppRunner.waitFor("the article") { details.text(R.id.txt_news_title) == "Stay Hydrated During the Hot Season" }
    }

    @Test
    fun job9_aFeaturedArticleWithoutAPictureShowsInTheNews() {
        val main = AppRunner.signIn()
        (AppRunner.tab(main, 0) as HomeFragment).onTapSeeAll()
        AppRunner.settle()
        val news = AppRunner.shown(main, NewsListFragment::class.java)!!
        // A featured item with only a short description and no picture is fed directly into the
        // fragment. It is expected at adapter position 1.
        news.onLoadNews(listOf(News(short_description = "Sleep seven hours", type = "news_featured")))
        val row = AppRunner.row(news.view!!.findViewById(R.id.recyleview_news), 1)
        assertEquals("Sleep seven hours", row.findViewById<TextView>(R.id.txt_featured_news_desc).text.toString())
    }

    @Test
    fun job6_viewAndEditTheProfile() {
        val main = AppRunner.signIn()
        val profile = AppRunner.tab(main, 1) as ProfileFragment
        // The birthday field marks when the patient has loaded. The age field must equal
        // CommonUtils.getAge for that same date.
        AppRunner.waitFor("the patient") { profile.text(R.id.txt_profile_date) == "05/03/1990" }
        AppRunner.settle()
        assertEquals(CommonUtils.getAge("05/03/1990"), profile.text(R.id.edt_profile_age))

        val edit = profile.view!!.findViewById<TextView>(R.id.btn_edit_profile)
        // The first click switches to edit mode, and the button then reads "SAVE".
        edit.performClick()
        assertEquals("SAVE", edit.text.toString())
        val mobile = profile.view!!.findViewById<EditText>(R.id.edt_mobile_no)
        val mobileBefore = mobile.text.toString()
        // With the mobile number blank, saving must fail with the mobile-required error. The old
        // value is put back so the final save can succeed.
        mobile.setText("")
        edit.performClick()
        assertTrue(AppRunner.dialogText().contains(app.getString(R.string.error_mobile_required)))
        mobile.setText(mobileBefore)

        profile.view!!.findViewById<View>(R.id.edt_profile_gender).performClick()
        AppRunner.idle()
        (AppRunner.dialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        profile.view!!.findViewById<View>(R.id.txt_profile_date).performClick()
        val picker = AppRunner.dialog() as DatePickerDialog
        // DatePicker months start at 0, so (1988, 0, 20) is 20 January 1988, which the backend
        // must store as "20/01/1988".
        AppRunner.find(picker.window!!.decorView, DatePicker::class.java)!!.updateDate(1988, 0, 20)
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        AppRunner.idle()
        // Height index 6 must save as "5'6" and weight index 42 as "70 kg".
        profile.view!!.findViewById<Spinner>(R.id.spinner_profile_height).setSelection(6)
        profile.view!!.findViewById<Spinner>(R.id.spinner_weight).setSelection(42)
        edit.performClick()

        // The gender change is what marks that the save reached the backend. The other fields are
        // read from that same record.
        AppRunner.waitFor("the saved profile") { patient()["gender"].asString == "Male" }
        val saved = patient()
        assertEquals("20/01/1988", saved["birthday"].asString)
        assertEquals("5'6", saved["height"].asString)
        assertEquals("70 kg", saved["weight"].asString)
        AppRunner.waitFor("view mode") { edit.text.toString() == app.getString(R.string.edit_profile) }
    }

    @Test
    fun job7_changeTheProfilePhoto() {
        val main = AppRunner.signIn()
        val profile = AppRunner.tab(main, 1) as ProfileFragment
        // Edit mode exposes btn_edit. Its click starts the crop activity for a result, and that
        // request is kept so the result can be delivered to it later.
        profile.view!!.findViewById<View>(R.id.btn_edit_profile).performClick()
        profile.view!!.findViewById<View>(R.id.btn_edit).performClick()
        val cropRequest = shadowOf(main).nextStartedActivityForResult.intent
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, cropRequest).setup().get()

        val photo = File(app.cacheDir, "photo.png")
        // Writes an 8x8 PNG to the cache directory to stand in as the picked image.
        FileOutputStream(photo).use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The cropper launches its own picker. Answering it with the file URI must finish the
        // cropper, and its result is then handed to main as the reply to cropRequest.
        val pick = shadowOf(cropper).nextStartedActivityForResult.intent
        shadowOf(cropper).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        assertTrue(cropper.isFinishing)
        shadowOf(main).receiveResult(cropRequest, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)

        AppRunner.waitFor("the uploaded picture") { patient()["picture"].asString.isNotEmpty() }
        val picture = patient()["picture"].asString
        // The picture URL is made relative to the test server and fetched. A 200 response shows
        // the upload is stored.
        assertEquals(200, TestBackend.get(picture.removePrefix(TestBackend.server.baseUrl), token).first)
        // The user cached in preferences under "key_user" must also carry the new picture URL.
        AppRunner.waitFor("the saved user") { Gson().fromJson(prefs.getString("key_user", null), User::class.java).picture == picture }
    }

    @Test
    fun job5_recordTheMedicalHistoryAfterSignUpAndFromTheProfile() {
        val main = AppRunner.signIn()
        val history = AppRunner.start(Intent(app, RegistrationMedicalHistory::class.java)) as RegistrationMedicalHistory
        val list = history.findViewById<RecyclerView>(R.id.recycleview_medication_history)
        // Rows 0 and 2 are selected, and the last row is expected to save the selection and close
        // the screen.
        AppRunner.tapRow(list, 0)
        AppRunner.tapRow(list, 2)
        AppRunner.tapRow(list, list.adapter!!.itemCount - 1)
        AppRunner.waitFor("the saved history") { patient()["special_condition"].asString == "Asthma, Hypertension" }
        AppRunner.waitFor("the screen to close") { history.isFinishing }

        val profile = AppRunner.tab(main, 1) as ProfileFragment
        AppRunner.waitFor("the patient") { profile.text(R.id.edt_profile_special_con) == "Asthma, Hypertension" }
        profile.view!!.findViewById<View>(R.id.btn_edit_profile).performClick()
        val field = profile.view!!.findViewById<View>(R.id.edt_profile_special_con)
        // In edit mode, an ACTION_DOWN touch on the special-condition field opens the history
        // screen.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        val fromProfile = AppRunner.next(RegistrationMedicalHistory::class.java)
        val rows = fromProfile.findViewById<RecyclerView>(R.id.recycleview_medication_history)
        // This adds row 1 and taps the last row. The history screen's result is delivered to main
        // by hand, and the profile must show the combined list.
        AppRunner.tapRow(rows, 1)
        AppRunner.tapRow(rows, rows.adapter!!.itemCount - 1)
        shadowOf(main).receiveResult(fromProfile.intent, shadowOf(fromProfile).resultCode, shadowOf(fromProfile).resultIntent)
        assertEquals("Asthma, Diabetes, Hypertension", profile.text(R.id.edt_profile_special_con))
    }

    @Test
    fun job23_redeemAVoucher() {
        AppRunner.signIn()
        val screen = AppRunner.start(Intent(app, VoucherActivity::class.java))
        // Enters a code and taps claim. Every call reuses the same screen.
        fun claim(code: String) {
            screen.findViewById<EditText>(R.id.edt_voucher).setText(code)
            screen.findViewById<View>(R.id.btn_claim).performClick()
        }
        claim("WELCOME-BASIC")
        AppRunner.waitFor("the acceptance") { AppRunner.dialogText().contains("Basic plan") }
        assertEquals("Basic", patient()["get_subscription_type"].asString)
        // A code already redeemed must be refused, and so must an unknown one.
        claim("WELCOME-BASIC")
        AppRunner.waitFor("the refusal") { AppRunner.dialogText().contains("already been used") }
        claim("NO-SUCH-CODE")
        AppRunner.waitFor("the refusal") { AppRunner.dialogText().contains("not valid") }
    }

    @Test
    fun job24_unsubscribe() {
        val main = AppRunner.signIn()
        val profile = AppRunner.tab(main, 1) as ProfileFragment
        // Account settings puts txt_unsubscribe into the main screen's view hierarchy.
        profile.view!!.findViewById<View>(R.id.btn_account_settings).performClick()
        AppRunner.idle()
        main.findViewById<View>(R.id.txt_unsubscribe).performClick()
        val screen = AppRunner.next(UnsubscribeActivity::class.java)
        AppRunner.settle()
        // Cancelling ends the plan. The result is checked both on the backend and in the user
        // cached in preferences.
        screen.findViewById<View>(R.id.btn_cancel).performClick()
        AppRunner.waitFor("the plan to end") { screen.isFinishing }
        assertEquals("None", patient()["get_subscription_type"].asString)
        assertEquals("None", Gson().fromJson(prefs.getString("key_user", null), User::class.java).get_subscription_type)
    }

    @Test
    fun job6_aProfileWithoutItsViewTakesAUserSavedElsewhere() {
        val main = AppRunner.signIn()
        val profile = AppRunner.tab(main, 1) as ProfileFragment
        AppRunner.settle()
        // kept by its host with the view gone, as a page off screen or under a back stack entry is
        main.supportFragmentManager.beginTransaction().detach(profile).commitNow()
        // The history is saved while the profile has no view. After re-attaching, the rebuilt view
        // must show "Asthma" from that save.
        val history = AppRunner.start(Intent(app, RegistrationMedicalHistory::class.java)) as RegistrationMedicalHistory
        val list = history.findViewById<RecyclerView>(R.id.recycleview_medication_history)
        AppRunner.tapRow(list, 0)
        AppRunner.tapRow(list, list.adapter!!.itemCount - 1)
        AppRunner.waitFor("the screen to close") { history.isFinishing }

        main.supportFragmentManager.beginTransaction().attach(profile).commitNow()
        assertEquals("Asthma", profile.text(R.id.edt_profile_special_con))
    }
}
