/*
 * Login screen offering form login, Facebook login or registration. Facebook results come back
 * through the CallbackManager, which only works if onActivityResult is forwarded to it, and arrive
 * here as the FacebookCallback methods. A Facebook success hands the token to LoginPresenter,
 * which answers through the LoginMvpView methods. The progress dialog is shown when the Facebook
 * button is pressed and dismissed on every outcome: cancel, Facebook error, server success or
 * failure. The presenter is attached in onCreate and detached in onDestroy.
 */
package com.caldevik.android.view.login

import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatTextView
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookAuthorizationException
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.caldevik.android.R
import com.caldevik.android.model.User
import com.caldevik.android.view.base.BaseLogin
import com.caldevik.android.view.di.Injection
import com.caldevik.android.view.di.ViewModelFactory
import com.caldevik.android.view.login_form.LoginFormActivity
import com.caldevik.android.view.registration_patient_info.RegistrationPatientInfoActivity
import java.util.Arrays

class LoginActivity : BaseLogin(), View.OnClickListener, FacebookCallback<LoginResult>, LoginMvpView {

    private lateinit var callbackManager: CallbackManager
    private lateinit var loginPresenter: LoginPresenter
    private lateinit var viewModelFactory: ViewModelFactory
    private lateinit var viewModel: UserViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        viewModelFactory = Injection.provideViewModelFactory(this)
        viewModel = ViewModelProviders.of(this, viewModelFactory).get(UserViewModel::class.java)
        loginPresenter = LoginPresenter()
        loginPresenter.attachView(this)
        // The SDK is initialized before the callback manager is created and registered with
        // LoginManager.
        FacebookSdk.sdkInitialize(applicationContext)
        callbackManager = CallbackManager.Factory.create()
        // Makes this activity the receiver of Facebook login outcomes, that is onSuccess, onCancel
        // and onError.
        LoginManager.getInstance().registerCallback(callbackManager, this)
        findViewById<AppCompatTextView>(R.id.btn_login).setOnClickListener {
            val intent = Intent(this, LoginFormActivity::class.java)
            startActivity(intent)
        }
        findViewById<Button>(R.id.btn_login_facebook).setOnClickListener {
            showProgressDialog()
            // Clears any current Facebook session so each press starts a fresh login asking for
            // the public_profile and email permissions.
            LoginManager.getInstance().logOut()
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"))
        }
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching lets the presenter cancel pending login requests so no callback reaches a
        // destroyed activity.
        loginPresenter.detachView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.text_register).setOnClickListener(this)
    }

    override fun onRequestStarted() {
        super.onRequestStarted()
    }

    override fun onRequestFinished() {
        super.onRequestFinished()
    }

    override fun onError(errorString: String) {
        super.onError(errorString)
    }

    /**
     * The form-login path reports with a string resource id; the dialog is dismissed before the
     * alert is shown under the oops title.
     */
    override fun onError(errorStringResource: Int) {
        dismissProgressDialog()
        Log.e(TAG, "error" + errorStringResource)
        showAlert(R.string.oops, errorStringResource)
    }

    private fun showRegistration() {
        startActivity(Intent(this, RegistrationPatientInfoActivity::class.java))
        // finish takes the login screen off the back stack, so Back from registration does not
        // return here.
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without this forwarding the Facebook callbacks below never fire after the login dialog
        // returns.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCancel() {
        dismissProgressDialog()
    }

    override fun onError(error: FacebookException?) {
        // An authorization failure while a token is still held logs that token out so the next
        // attempt does not reuse it; the shown message is null when error is null.
        if (error is FacebookAuthorizationException && AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut()
        }
        dismissProgressDialog()
        showAlert(R.string.oops, error?.localizedMessage)
    }

    override fun onSuccess(loginResult: LoginResult?) {
        // The token is null when the result or its token is missing and is passed on unchanged;
        // the dialog stays up until the presenter reports back.
        loginPresenter.loginWithFacebookToken(loginResult?.accessToken?.token)
    }

    override fun onClick(v: View) {
        // Only the register link is routed here; the other buttons use lambdas.
        when (v.id) {
            R.id.text_register -> showRegistration()
        }
    }

    override fun onLoginSuccessful(access_token: String?, user: User?) {
        dismissProgressDialog()
        saveUserAndShowMainActivity(access_token, user)
    }

    override fun onCompleteLogin() {
    }

    override fun onLoginFailed(errorMessage: String) {
        dismissProgressDialog()
        showAlert(R.string.error_request, errorMessage)
    }


    companion object {
        private val TAG = LoginActivity::class.java.simpleName
        private val PLAY_SERVICES_RESOLUTION_REQUEST = 9000
    }
}
