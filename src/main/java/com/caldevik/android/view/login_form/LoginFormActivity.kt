/*
 * Reads the email and password fields and passes them to a LoginPresenter, which answers through
 * the LoginMvpView callbacks below. The presenter is created and attached in onCreate and detached
 * in onDestroy. The login button shows a progress dialog before the request starts, and the
 * completion, failure, resource-error and success callbacks dismiss it. On success the token and
 * user go to saveUserAndShowMainActivity, inherited from BaseLogin. The forgot-password link opens
 * a web page, and the back link closes this screen.
 */
package com.caldevik.android.view.login_form

import android.os.Bundle
import android.support.v7.widget.AppCompatButton
import android.util.Log
import android.widget.EditText
import android.widget.TextView

import com.caldevik.android.R
import com.caldevik.android.model.User
import com.caldevik.android.service.ServiceGenerator
import com.caldevik.android.view.base.BaseLogin
import com.caldevik.android.view.login.LoginMvpView
import com.caldevik.android.view.login.LoginPresenter
import com.caldevik.android.view.webview.WebviewActivity

class LoginFormActivity : BaseLogin(), LoginMvpView {
    private lateinit var loginPresenter: LoginPresenter

    private val mForgotPasswordUrl = ServiceGenerator.WEB_URL + "forgot"

    private val TAG = LoginFormActivity::class.java.simpleName

    /**
     * Only starts the login request with the fields' current text; the main screen opens later,
     * from onLoginSuccessful.
     */
    private fun showMainActivity() {
        val email = findViewById<EditText>(R.id.txt_email).text.toString()
        val password = findViewById<EditText>(R.id.txt_password).text.toString()
        loginPresenter.loginUser(email, password)
    }

    override fun onCompleteLogin() {
        dismissProgressDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_form)

        // Attaching here, before any click listener exists, means every login tap finds a
        // presenter with a view.
        loginPresenter = LoginPresenter()
        loginPresenter.attachView(this)

        findViewById<AppCompatButton>(R.id.btn_login).setOnClickListener {
            // The dialog is shown before the request so that the presenter's callbacks have one to
            // dismiss.
            showProgressDialog()
            showMainActivity()
        }

        findViewById<TextView>(R.id.text_forgot_password).setOnClickListener {
            startActivity(WebviewActivity.newIntent(this, mForgotPasswordUrl))
        }

        findViewById<TextView>(R.id.txt_login_form_back).setOnClickListener {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        loginPresenter.detachView()
    }

    override fun onError(errorStringResource: Int) {
        dismissProgressDialog()
        // The presenter chooses the message as a string resource; the alert title is always
        // R.string.oops.
        showAlert(R.string.oops, errorStringResource)
    }

    override fun onError(errorString: String) {
        super<LoginMvpView>.onError(errorString)

    }

    override fun onLoginFailed(errorMessage: String) {
        Log.e(TAG, "onLoginFailed: "+errorMessage)
        dismissProgressDialog()
    }

    override fun onLoginSuccessful(access_token: String?, user: User?) {
        dismissProgressDialog()
        saveUserAndShowMainActivity(access_token, user)
    }

    override fun onRequestFinished() {
        super<LoginMvpView>.onRequestFinished()
    }

    override fun onRequestStarted() {
        super<LoginMvpView>.onRequestStarted()
    }
}
