/*
 * Robolectric tests of the account jobs: logging in by email and by Facebook, the forgot and reset
 * password pages, patient registration, logging out, and a session the server rejects. Each test
 * drives real screens through AppRunner, starting from LoginActivity and following each started
 * activity with AppRunner.next. TestBackend supplies registered accounts and answers direct
 * requests that check what the app did. Results are read from the default shared preferences under
 * key_user, a Gson-encoded User, and key_auth_token, and from status codes the app posts on its
 * bus. The helpers build on each other: loginForm opens the form, logIn fills it, signedIn ends on
 * MainActivity, and openAccountSettings goes from there to the settings fragment.
 */
package com.caldevik.android.jobs

import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.caldevik.android.AppRunner
import com.caldevik.android.CaldeVikApplication
import com.caldevik.android.R
import com.caldevik.android.TestBackend
import com.caldevik.android.model.User
import com.caldevik.android.service.ServiceGenerator
import com.caldevik.android.view.account_settings.AccountSettingsFragment
import com.caldevik.android.view.login.LoginActivity
import com.caldevik.android.view.login_form.LoginFormActivity
import com.caldevik.android.view.mainview.MainActivity
import com.caldevik.android.view.registration_medication_history.RegistrationMedicalHistory
import com.caldevik.android.view.registration_patient_info.RegistrationPatientInfoActivity
import com.caldevik.android.view.webview.WebviewActivity
import com.facebook.AccessToken
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * These are getters rather than stored values, so each access fetches the application of the
     * running test and its current default preferences.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Opens the email login form the way a user does. The app must start on LoginActivity for the
     * cast to succeed; then its login button is tapped and the LoginFormActivity started next is
     * returned.
     */
    private fun loginForm(): LoginFormActivity {
        val login = AppRunner.launch() as LoginActivity
        login.findViewById<View>(R.id.btn_login).performClick()
        return AppRunner.next(LoginFormActivity::class.java)
    }

    /**
     * Sets both fields before tapping login, so validation sees this call's values. Calling it
     * again on the same form overwrites the previous input.
     */
    private fun LoginFormActivity.logIn(email: String, password: String) {
        findViewById<EditText>(R.id.txt_email).setText(email)
        findViewById<EditText>(R.id.txt_password).setText(password)
        findViewById<View>(R.id.btn_login).performClick()
    }

    /** Every status code the app gets goes on its bus; none means no request was sent. */
    private fun statusCodes(): MutableList<Any> = ArrayList<Any>().also { codes ->
        CaldeVikApplication.instance.bus().toObservable().subscribe { if (it is Int) codes.add(it) }
    }

    /**
     * Registers the email and logs in with "secret1", the same password job1 shows the registered
     * account accepts. Returns the MainActivity that a successful login leads to.
     */
    private fun signedIn(email: String): MainActivity {
        TestBackend.register(email)
        loginForm().logIn(email, "secret1")
        return AppRunner.next(MainActivity::class.java)
    }

    @Test
    fun job1_logInWithEmailAndPassword() {
        val email = TestBackend.email()
        TestBackend.register(email)
        loginForm().logIn(email, "secret1")

        AppRunner.next(MainActivity::class.java)
        // The login counts as done only if the stored key_user decodes to a User with the typed
        // email.
        assertEquals(email, Gson().fromJson(prefs.getString("key_user", null), User::class.java).email)
        // The saved token must also work on the server: the first value of the pair from
        // TestBackend.get is the status code, 200 here.
        assertEquals(200, TestBackend.get("v1-1/get-patient", prefs.getString("key_auth_token", null)!!).first)
    }

    @Test
    fun job1_aWrongPasswordShowsTheLoginErrorAndBadInputSendsNothing() {
        val email = TestBackend.email()
        TestBackend.register(email)
        val form = loginForm()
        // Starts listening before the first logIn below, so every code posted by these attempts
        // ends up in codes.
        val codes = statusCodes()

        // An empty email, and then a five-character password, are each refused by the form with
        // its own dialog text.
        form.logIn("", "secret1")
        assertTrue(AppRunner.dialogText().contains(app.getString(R.string.empty_email)))
        form.logIn(email, "short")
        assertTrue(AppRunner.dialogText().contains(app.getString(R.string.invalid_password)))
        // Idling first gives any request from the two refused logins time to post a code; the list
        // must still be empty afterwards.
        AppRunner.idle()
        assertEquals(emptyList<Any>(), codes)

        // A well-formed but wrong password does reach the server. Exactly one code, 400, is
        // posted, no token is stored, and the form stays open for another try.
        form.logIn(email, "wrong-password")
        AppRunner.waitFor("the login error") { AppRunner.dialogText().contains(app.getString(R.string.error_login)) }
        assertEquals(listOf<Any>(400), codes)
        assertNull(prefs.getString("key_auth_token", null))
        assertFalse(form.isFinishing)
    }

    @Test
    fun job2_logInWithFacebook() {
        val login = AppRunner.launch() as LoginActivity
        login.findViewById<View>(R.id.btn_login_facebook).performClick()
        // The Facebook callbacks are called directly on the activity. A cancel must leave no
        // dialog, and an error must show the exception's message.
        login.onCancel()
        assertNull(AppRunner.dialog())

        login.onError(FacebookException("Facebook is unreachable"))
        assertTrue(AppRunner.dialogText().contains("Facebook is unreachable"))

        // System.nanoTime makes the token string differ on each run; the other AccessToken
        // arguments are fixed.
        val token = AccessToken("fb-token-${System.nanoTime()}", "100000000000000", "42", null, null, null, null, null, null)
        // A successful result must end on MainActivity, with the stored user's login_type set to
        // "facebook".
        login.onSuccess(LoginResult(token, emptySet(), emptySet()))
        AppRunner.next(MainActivity::class.java)
        assertEquals("facebook", Gson().fromJson(prefs.getString("key_user", null), User::class.java).login_type)
    }

    @Test
    fun job3_forgotAndResetPasswordOpenTheirWebPages() {
        // The forgot link on the login form opens WebviewActivity, with WEB_URL plus "forgot" in
        // its extra_web_url extra.
        loginForm().findViewById<View>(R.id.text_forgot_password).performClick()
        assertEquals(ServiceGenerator.WEB_URL + "forgot",
            AppRunner.next(WebviewActivity::class.java).intent.getStringExtra("extra_web_url"))

        val email = TestBackend.email()
        // The reset page needs a signed-in user, so it is reached from account settings, and its
        // URL ends with that user's email.
        val settings = openAccountSettings(signedIn(email))
        settings.requireViewById(R.id.txt_reset_password).performClick()
        assertEquals(ServiceGenerator.WEB_URL + "reset-password/" + email,
            AppRunner.next(WebviewActivity::class.java).intent.getStringExtra("extra_web_url"))
    }

    private fun openAccountSettings(main: MainActivity): AccountSettingsFragment {
        // Clicks the second child of bottom_tab_layout, then the account settings button. It idles
        // after each click so pending fragment transactions can finish before the next lookup.
        main.findViewById<View>(R.id.bottom_tab_layout).let { (it as android.view.ViewGroup).getChildAt(1).performClick() }
        AppRunner.idle()
        main.findViewById<View>(R.id.btn_account_settings).performClick()
        AppRunner.idle()
        // The settings fragment sits one level down, among the child fragments of the activity's
        // fragments; single fails the test unless exactly one is found.
        return main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<AccountSettingsFragment>().single()
    }

    /**
     * The fragment's view must already exist; before that, the non-null assertion throws.
     */
    private fun android.support.v4.app.Fragment.requireViewById(id: Int): View = view!!.findViewById(id)

    @Test
    fun job4_registerAPatient() {
        val login = AppRunner.launch() as LoginActivity
        login.findViewById<View>(R.id.text_register).performClick()
        val form = AppRunner.next(RegistrationPatientInfoActivity::class.java)
        val email = TestBackend.email()
        // Fills every field with valid defaults and taps next. Each case below changes one
        // argument to break one rule, so the dialog it triggers can be traced to that rule.
        fun fill(password: String = "secret1", confirm: String = password, birthday: String = "05/03/1990",
                 mail: String = email, first: String = "Ana") {
            form.findViewById<EditText>(R.id.edt_first_name).setText(first)
            form.findViewById<EditText>(R.id.edt_last_name).setText("Cruz")
            form.findViewById<EditText>(R.id.edt_email).setText(mail)
            form.findViewById<EditText>(R.id.edt_password).setText(password)
            form.findViewById<EditText>(R.id.edt_confirm_password).setText(confirm)
            form.findViewById<EditText>(R.id.edt_mobile_no).setText("09171234567")
            form.findViewById<TextView>(R.id.txt_birthday).text = birthday
            form.findViewById<View>(R.id.txt_next).performClick()
        }
        // This first submit has the terms box unchecked, so it fails on the terms even though
        // every field is valid. The box stays checked for every later submit.
        fill()
        assertTrue(AppRunner.dialogText().contains("accept the Terms and Conditions"))
        form.findViewById<CheckBox>(R.id.checkbox_accept).isChecked = true

        // Each pair is an invalid fill and the string resource its dialog must contain. The shown
        // dialog text is also the assertion message, so a failure reports what was displayed.
        for ((case, message) in listOf<Pair<() -> Unit, Int>>(
            { fill(confirm = "secret2") } to R.string.password_does_not_match,
            { fill(birthday = "dd/mm/yyyy") } to R.string.invalid_date_format,
            { fill(first = " ") } to R.string.incomplete_fields,
            { fill(password = "12345") } to R.string.registration_invalid_pass,
            { fill(mail = "ana@") } to R.string.invalid_email)) {
            case()
            assertTrue(AppRunner.dialogText(), AppRunner.dialogText().contains(app.getString(message)))
        }

        // An address registered beforehand makes the server refuse the registration, and the
        // server's own wording must reach the dialog.
        val taken = TestBackend.email().also { TestBackend.register(it) }
        fill(mail = taken)
        AppRunner.waitFor("the server's message") { AppRunner.dialogText().contains("The email has already been taken.") }

        // With the backend offline, the same valid fill shows error_request. Afterwards, no
        // fragment may be left under the tag "dialog".
        TestBackend.offline {
            fill()
            AppRunner.waitFor("the network error") { AppRunner.dialogText().contains(app.getString(R.string.error_request)) }
        }
        assertNull(form.supportFragmentManager.findFragmentByTag("dialog"))

        // A valid fill with the box checked succeeds. MainActivity starts, then
        // RegistrationMedicalHistory, and the new user is stored locally.
        fill()
        AppRunner.next(MainActivity::class.java)
        AppRunner.next(RegistrationMedicalHistory::class.java)
        assertEquals(email, Gson().fromJson(prefs.getString("key_user", null), User::class.java).email)
    }

    @Test
    fun job25_logOut() {
        val settings = openAccountSettings(signedIn(TestBackend.email()))
        // The token is read before logging out, so the server can be asked about it afterwards.
        val token = prefs.getString("key_auth_token", null)!!
        settings.requireViewById(R.id.txt_logout).performClick()

        // Logging out must end on LoginActivity and remove the local token. The server must also
        // answer 401 for the old token, so the session ends on both sides.
        AppRunner.next(LoginActivity::class.java)
        assertNull(prefs.getString("key_auth_token", null))
        assertEquals(401, TestBackend.get("v1-1/get-patient", token).first)
    }

    @Test
    fun job28_aRejectedSessionSendsTheUserToTheLoginScreen() {
        // commit writes synchronously, unlike apply, so the stale session is already stored when
        // MainActivity starts.
        prefs.edit().putString("key_auth_token", "expired-token")
            .putString("key_user", Gson().toJson(User(email = "ana@mail.example.com"))).commit()
        // Only the access itself has any effect, made before the activity starts; its value is not
        // used.
        TestBackend.server
        // With a token the server rejects, MainActivity must hand over to LoginActivity and finish
        // itself.
        val main = AppRunner.start(Intent(app, MainActivity::class.java))
        AppRunner.next(LoginActivity::class.java)
        assertTrue(main.isFinishing)
    }
}
