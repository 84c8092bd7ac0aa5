/*
 * Signs a user into Twilio Chat: it fetches a token from the app's backend through ApiService,
 * wraps it in an AccessManager, and creates or reuses a ChatClient, reporting progress to a
 * LoginListener. The class is also the callback for ChatClient.create and for AccessManager
 * events, so each token expiry runs login() again. Username, accessToken, fcmToken and the current
 * client are shared across these callbacks. login(username, listener) must run before the
 * no-argument login(), which depends on the username and handler it sets. A stored FCM token is
 * registered whenever a client is ready.
 */
package com.caldevik.android.chatutils

import android.content.ContentValues
import android.content.Context
import android.os.Handler
import android.util.Log
import com.belsara.caldevik_api.models.Credentials
import com.caldevik.android.CaldeVikApplication
import com.caldevik.android.service.ApiService
import com.caldevik.android.service.ServiceGenerator
import com.caldevik.android.util.CommonUtils
import com.caldevik.android.util.ToastStatusListener
import com.caldevik.android.util.UtilsHelper
import com.twilio.accessmanager.AccessManager
import com.twilio.chat.CallbackListener
import com.twilio.chat.ChatClient
import com.twilio.chat.ErrorInfo
import com.twilio.chat.internal.HandlerUtil
import org.jetbrains.anko.AnkoLogger
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.HashMap

/**
 * loggerTag, used in the Log calls, is supplied by AnkoLogger.
 */
class BasicChatClient(private val context: Context) : CallbackListener<ChatClient>(),
    AnkoLogger, AccessManager.TokenUpdateListener, AccessManager.Listener {

    private var loginListener: LoginListener? = null
    /**
     * Set in login(username, listener) and used by onSuccess and onError to post listener calls,
     * so both need it set beforehand.
     */
    private var loginListenerHandler: Handler? = null
    private var accessManager: AccessManager? = null
    /**
     * Set only by onSuccess and cleared by shutdown; readable from outside but written only here.
     */
    var chatClient: ChatClient? = null
        private set
    private var username: String? = null
    private var accessToken: String? = null
    private var fcmToken: String? = null

    interface LoginListener {
        fun onLoginStarted()

        fun onLoginFinished()

        fun onLoginError(errorMessage: String)

        fun onLogoutFinished()
    }

    /**
     * A different username, a different listener, a missing client or manager, or an expired token
     * each lead to a fresh backend fetch. onLoginStarted fires before the network call begins.
     */
    fun login(username: String?, listener: LoginListener) {
        UtilsHelper.ifNotNull<ChatClient, AccessManager>(chatClient, accessManager) { chatClient, accessManager -> }
        // Reuse path: the same username and listener (the listener compared by identity), with an
        // existing, unexpired client, skip the backend and report success immediately.
        if (username == this.username && loginListener === listener && chatClient != null && accessManager != null &&
            !accessManager!!.isTokenExpired()
        ) {
            onSuccess(chatClient!!)
        } else {
            this.username = username
            this.loginListenerHandler = HandlerUtil.setupListenerHandler()
            this.loginListener = listener
            listener.onLoginStarted()

            login()

        }
    }


    /**
     * The token is kept for later; it is registered at once only when a client exists, and
     * otherwise onSuccess registers it.
     */
    fun setFCMToken(fcmToken: String) {
        if (Log.isLoggable(loggerTag, Log.WARN)) {
            Log.w(loggerTag, "setFCMToken $fcmToken")
        }
        this.fcmToken = fcmToken
        if (chatClient != null) {
            setupFcmToken()
        }
    }

    /**
     * Clearing the reference makes the next login create a new client instead of reusing this one.
     */
    fun shutdown() {
        if (chatClient != null) {
            chatClient!!.shutdown()
        }
        chatClient = null
    }

    /**
     * Needs a live client, so it must follow a successful login and precede shutdown.
     */
    fun unregisterFcmToken() {
        chatClient!!.unregisterFCMToken(fcmToken, ToastStatusListener(
            "Firebase Messaging unregistration successful",
            "Firebase Messaging unregistration not successful"
        ))
    }

    /**
     * The result comes back through this object's onSuccess or onError, and accessToken must
     * already hold a fetched token.
     */
    private fun createClient() {
        val props = ChatClient.Properties.Builder()
            .setRegion("us1")
            .createProperties()
        ChatClient.create(context.applicationContext, accessToken!!, props, this)
    }

    /**
     * Credentials for user
     */
    private fun createCredentials(): HashMap<String, String> {

        val options = HashMap<String, String>()
        options["deviceId"] = CommonUtils.genId(context)
        options["identity"] = username!!

        return options

    }

    /**
     * The manager is built once; later tokens reach it through updateToken, so its listeners are
     * not registered twice.
     */
    private fun createAccessManager() {
        if (accessManager != null) {
            return
        }
        accessManager = AccessManager(accessToken, this)
        accessManager!!.addTokenUpdateListener(this)

    }

    /**
     * The fetch is asynchronous. Transport failures go to onFailure, and each failure reports to
     * the listener if one is set.
     */
    fun login() {
        val provider = ServiceGenerator.createService(ApiService::class.java)
        provider.getCredentials(createCredentials(), CaldeVikApplication.instance.authToken)

            .enqueue(object : Callback<Credentials> {
                override fun onFailure(call: Call<Credentials>?, t: Throwable?) {
                    Log.e(ContentValues.TAG, "$t")
                    if (loginListener != null)
                        loginListener!!.onLoginError("$t" + "error generating data")

                }

                override fun onResponse(call: Call<Credentials>?, response: Response<Credentials>?) {


                    if (response != null) {
                        // A non-empty error field ends the login with that text, and so does a
                        // response that carries no token, with its HTTP status.
                        if (response.body()?.error != null && response.body()?.error!!.isNotEmpty()) {
                            if (loginListener != null)
                                loginListener!!.onLoginError("${response.body()?.error}")
                            return
                        }
                    }


                    if (response?.body()?.token == null) {
                        if (loginListener != null)
                            loginListener!!.onLoginError("${response?.code()} ${response?.message()}")
                        return
                    }

                    // Order: store the token, build the manager (first time only) and a new
                    // client, or keep the client of the same identity, then push the token to the
                    // manager, which notifies onTokenUpdated and so refreshes a kept client.
                    response?.body()?.token?.let { token ->
                        accessToken = token

                        createAccessManager()

                        // If the client's identity equals username, for example "amy" and "amy",
                        // the client is kept and success is reported. Otherwise the old client is
                        // shut down and a new one is created with the new token.
                        if (chatClient?.myIdentity == username) onSuccess(chatClient!!) else { shutdown(); createClient() }

                        accessManager?.let { accessManager!!.updateToken(accessToken) }
                    }
                }


            })
    }

    private fun setupFcmToken() {
        chatClient!!.registerFCMToken(fcmToken, ToastStatusListener(
            "Firebase Messaging registration successful",
            "Firebase Messaging registration not successful"
        ))
    }

    /**
     * Reached both from ChatClient.create and directly from login when a client is reused, so FCM
     * registration and onLoginFinished run in both cases.
     */
    override fun onSuccess(chatClient: ChatClient) {
        if (Log.isLoggable(
                loggerTag,
                Log.DEBUG
            )
        ) {
            Log.d(loggerTag, "Received completely initialized ChatClient".toString())
        }
        this.chatClient = chatClient
        if (fcmToken != null) {
            setupFcmToken()
        }
        loginListenerHandler!!.post {
            if (loginListener != null) {
                loginListener!!.onLoginFinished()
            }
        }
    }

    /**
     * Errors from ChatClient.create reach the listener as the ErrorInfo's string form, through the
     * same handler.
     */
    override fun onError(errorInfo: ErrorInfo?) {
        loginListenerHandler!!.post {
            if (loginListener != null) {
                loginListener!!.onLoginError("$errorInfo")
            }
        }
    }

    /**
     * Both expiry and near-expiry re-run the full credential fetch, which refreshes the client's
     * token.
     */
    override fun onTokenExpired(accessManager: AccessManager) {
        login()
    }

    /**
     * Before any client exists there is nothing to refresh, and a client created later is built
     * with the current token.
     */
    override fun onTokenUpdated(token: String) {
        if (chatClient == null) {
            return
        }
        if (chatClient != null) {
            chatClient!!.updateToken(token, ToastStatusListener(
                "Client Update Token was successfull",
                "Client Update Token failed"
            ))
        }
    }

    override fun onTokenWillExpire(accessManager: AccessManager) {
        login()
    }

    /**
     * Manager errors only show a toast; the login listener is not told.
     */
    override fun onError(accessManager: AccessManager, err: String) {
        CaldeVikApplication.instance.showToast("AccessManager error: $err")
    }
}
