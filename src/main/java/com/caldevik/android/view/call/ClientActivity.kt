/*
 * Runs an outgoing voice call with the Twilio Client SDK and closes the screen when the call ends.
 * onCreate starts the SDK, or asks CallPresenter for a capability token if the SDK is already up.
 * onCreateToken then leads to createDevice and then connect, which dials using the user profile
 * and the consultation form. Incoming calls come back to this activity through a PendingIntent,
 * and onResume offers them in an accept/reject dialog. Any disconnect asks PrescriptionPresenter
 * for the prescription, and onLoadPrescription finishes the activity. Meanwhile, network state and
 * push notifications from the app bus update the status text and the doctor header.
 */
package com.caldevik.android.view.call

import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.net.NetworkInfo
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.google.firebase.messaging.RemoteMessage
import com.caldevik.android.CaldeVikApplication
import com.caldevik.android.R
import com.caldevik.android.model.CallToken
import com.caldevik.android.model.ConsultationForm
import com.caldevik.android.model.Prescription
import com.caldevik.android.util.CommonUtils
import com.caldevik.android.util.Dialog
import com.caldevik.android.view.base.BaseActivity
import com.caldevik.android.view.incoming.SoundPoolManager
import com.caldevik.android.view.prescription.PrescriptionMvpView
import com.caldevik.android.view.prescription.PrescriptionPresenter
import com.caldevik.android.view.summary.SummaryFeedback
import com.twilio.client.Connection
import com.twilio.client.ConnectionListener
import com.twilio.client.Device
import com.twilio.client.DeviceListener
import com.twilio.client.PresenceEvent
import com.twilio.client.Twilio

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

import kotlinx.android.synthetic.main.fragment_call.*
import org.jetbrains.anko.alert
import org.json.JSONObject

class ClientActivity : BaseActivity(), CallMvpView, PrescriptionMvpView, ConnectionListener, DeviceListener {

    /**
     * Holds the audio mode captured when focus is taken, so it can be restored later. Restoring
     * only happens after the speaker toggle has turned on, so a real mode has already replaced
     * MODE_INVALID by then.
     */
    private var savedAudioMode = AudioManager.MODE_INVALID
    /**
     * Drives both the speakerphone route and whether audio focus is held. onDestroy reads it to
     * decide whether focus must be given back.
     */
    private var speakerPhone: Boolean = false
    private var connectivityDisposable: Disposable? = null
    private var prescriptionPresenter: PrescriptionPresenter? = null
    private var TAG = ClientActivity::class.java.simpleName
    private var alertDialog: AlertDialog? = null
    private var audioManager: AudioManager? = null
    /**
     * The call that mute and hangup act on. It is set by connect or answer and cleared when its
     * own disconnect callback fires.
     */
    private var activeConnection: Connection? = null
    /**
     * An incoming call waiting for the dialog. answer promotes it to activeConnection, and its
     * disconnect dismisses the dialog.
     */
    private var pendingConnection: Connection? = null
    /**
     * This flag is pushed to the connection only on a mute click. A connection assigned later
     * starts with the SDK's default rather than this flag.
     */
    private var muteMicrophone: Boolean = false
    private val callPresenter = CallPresenter()
    private var clientProfile: ClientActivity.ClientProfile? = null
    private var consultationForm: ConsultationForm? = null
    private val compositeDisposable = CompositeDisposable()
    /**
     * Created once from the first capability token. Later tokens only refresh it (see
     * createDevice).
     */
    private var clientDevice: Device? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_call)
        requestedOrientation = (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        // The two names are joined with no separator and then trimmed, so a first name "A" and a
        // last name "B" give "AB". This string is sent as the call identity in connect.
        clientProfile = ClientProfile((user?.first_name + user?.last_name).trim(), true, true)

        // The form's queueToken, genderPref and name feed the connect parameters. The queueToken
        // is also the key for the prescription lookup after a disconnect.
        consultationForm = intent?.getParcelableExtra("com.caldevik.channel.form")

        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        callPresenter.attachView(this)
        prescriptionPresenter = PrescriptionPresenter(this)
        prescriptionPresenter?.attachView(this)
        // Starts the asynchronous chain: SDK initialisation, then a token request, then
        // createDevice, then connect.
        initializeTwilioClientSDK()
        SoundPoolManager.initialize(this)

        // Connectivity is watched on the io scheduler and delivered on the main thread so the
        // status view can be touched. This subscription is kept apart from compositeDisposable and
        // disposed on its own in onDestroy.
        connectivityDisposable = ReactiveNetwork.observeNetworkConnectivity(applicationContext)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ connectivity ->
                    val state = connectivity.state()
                    // msg is reset for each emission. CONNECTED hides the status view and leaves
                    // the text empty. States not listed also leave the text empty but keep the
                    // current visibility.
                    var msg = ""
                    when (state) {
                        NetworkInfo.State.CONNECTED -> textview_status.visibility = View.GONE
                        NetworkInfo.State.CONNECTING -> {
                            msg = "Reconnecting"
                            textview_status.visibility = View.VISIBLE
                        }
                        NetworkInfo.State.DISCONNECTED -> {
                            msg = "Disconnected"
                            textview_status.visibility = View.VISIBLE
                        }
                        NetworkInfo.State.DISCONNECTING -> {
                            msg = "Disconnecting"
                            textview_status.visibility = View.VISIBLE
                        }
                    }
                    textview_status.text = msg
                })
        // Subscribes to the application-wide bus. Only RemoteMessage.Notification items are acted
        // on, and every other item is ignored.
        compositeDisposable.add(((application as CaldeVikApplication).bus()).
                toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<Any>() {
                    override fun onComplete() {}

                    override fun onError(e: Throwable) {
                        Log.e(TAG, "on error")
                    }

                    override fun onNext(t: Any) {
                        if (t is RemoteMessage.Notification) {
                            try {
                                // The notification body must be JSON. optString turns a missing
                                // key into an empty string, while a body that isn't JSON throws
                                // and is only logged.
                                val dataJSON = JSONObject(t.body)
                                val doctorName = dataJSON.optString("name")
                                val doctorImage = dataJSON.optString("image")
                                initDoctorView(doctorName, doctorImage)
                            } catch (e: Exception) {
                                Log.e(TAG, "something went wrong when updating the doctor view")
                            }
                        }
                    }

                }))

        setCallAction()
    }

    fun initDoctorView(name: String, image: String) {
        // Reveals the label beside the doctor and loads the image as a circle-cropped picture into
        // img_call_doctor.
        findViewById<TextView>(R.id.txt_line_with).visibility = View.VISIBLE
        Glide.with(this).applyDefaultRequestOptions(RequestOptions().circleCrop()).load(image)
                .into(img_call_doctor)

        findViewById<TextView>(R.id.txt_doctor_name).text = "$name"
    }

    private fun setCallAction() {
        // The safe calls mean a layout without one of these buttons simply leaves that action
        // unwired.
        findViewById<ImageView>(R.id.button_hangup)?.setOnClickListener(hangupActionFabClickListener())
        findViewById<ImageView>(R.id.button_mute)?.setOnClickListener(muteMicrophoneFabClickListener())
        findViewById<ImageView>(R.id.button_speaker)?.setOnClickListener(toggleSpeakerPhoneFabClickListener())
    }

    public override fun onResume() {
        super.onResume()

        // Reads the Device and Connection extras put there by the incoming-call PendingIntent that
        // createDevice registers.
        intent?.let { intent ->
            val device: Device? = intent.getParcelableExtra("com.twilio.client.Device")
            val connection: Connection? = intent.getParcelableExtra("com.twilio.client.Connection")

            // Returns unless at least one extra is present. If only the Device is present,
            // pendingConnection becomes null but the dialog is still shown.
            if (!(connection != null || device != null)) {
                return
            }

            // The extras are removed so that a later resume with the same intent does not raise
            // the dialog again.
            intent.removeExtra("com.twilio.client.Device")
            intent.removeExtra("com.twilio.client.Connection")
            pendingConnection = connection
            // Registering this listener routes the caller's hang-up to onDisconnected, which
            // dismisses the dialog.
            pendingConnection?.setConnectionListener(this)

            showIncomingDialog()
        }
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // onResume runs after onNewIntent, so replacing the intent here makes it read the new
        // extras instead of the launch intent.
        setIntent(intent)
    }

    private fun setAudioFocus(setFocus: Boolean) {
        audioManager?.let { audioManager ->
            if (setFocus) {
                // The current mode is captured before switching to MODE_IN_COMMUNICATION. The else
                // branch writes it back and releases focus with the same null listener used in the
                // request.
                savedAudioMode = audioManager.mode
                // Request audio focus before making any device switch.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            } else {
                audioManager.mode = savedAudioMode
                this.audioManager?.abandonAudioFocus(null)
            }
        }
    }

    private fun toggleSpeakerPhoneFabClickListener(): View.OnClickListener? {
        return View.OnClickListener {
            // Focus is held only while the speakerphone is on, so every second click gives it
            // back.
            speakerPhone = !speakerPhone
            this.setAudioFocus(speakerPhone)
            audioManager?.isSpeakerphoneOn = speakerPhone

            var resId = if (speakerPhone) R.drawable.ic_volume_clicked else R.drawable.ic_volume

            findViewById<ImageView>(R.id.button_speaker)?.let { imageView ->
                imageView.setImageDrawable(ContextCompat.getDrawable(this, resId))
            }
        }
    }

    private fun muteMicrophoneFabClickListener(): View.OnClickListener? {
        return View.OnClickListener {
            muteMicrophone = !muteMicrophone
            // With no active call, only the flag and the icon change.
            activeConnection?.setMuted(muteMicrophone)

            var resId = if (muteMicrophone) R.drawable.ic_mic_clicked else R.drawable.ic_mic

            findViewById<ImageView>(R.id.button_mute)?.let { imageView ->
                imageView.setImageDrawable(ContextCompat.getDrawable(this, resId))
            }
        }
    }

    private fun hangupActionFabClickListener(): View.OnClickListener? {
        return View.OnClickListener {
            // Hanging up both ends the call and closes the screen, through disconnect.
            disconnect()
        }
    }

    /**
     * These DeviceListener callbacks only log.
     */
    override fun onStartListening(device: Device) {
        Log.e(TAG, "Device has started listening for incoming connections")
    }

    override fun onStopListening(device: Device) {
        Log.e(TAG, "Device has stopped listening for incoming connections")
    }

    override fun onStopListening(device: Device, errorCode: Int, error: String) {
        Log.e(TAG, String.format("Device has encountered an error and has stopped listening for incoming connections: %s", error))
    }

    override fun onPresenceChanged(device: Device, presenceEvent: PresenceEvent) {
        Log.e(TAG, "onPresenceChanged " + presenceEvent.name)
    }

    override fun receivePresenceEvents(device: Device): Boolean {
        Log.e(TAG, "receivePresenceEvents " + device.toString())
        // Returning true asks the device to deliver presence events to onPresenceChanged.
        return true
    }

    override fun onConnected(connection: Connection) {
        Log.e(TAG, "Connected")
    }

    override fun onConnecting(connection: Connection) {
        Log.e(TAG, "Attempting to connect")
    }

    /**
     * The pending call is checked first. A null connection with no pending call also takes this
     * branch, because null equals null. Whichever branch runs, the prescription lookup follows,
     * and its result finishes the activity.
     */
    override fun onDisconnected(connection: Connection?) {
        when {
            connection == pendingConnection -> {
                pendingConnection = null
                alertDialog?.dismiss()
            }
            activeConnection != null && connection != null -> {
                if (activeConnection == connection) {
                    activeConnection = null
                }
                Log.d(TAG, "Disconnect")
            }
        }
        consultationForm?.queueToken?.let { tokenID ->
            prescriptionPresenter?.fetchPrescriptionByQueueToken(tokenID)
        }
    }

    /**
     * This error variant never clears pendingConnection or dismisses the dialog. It logs only when
     * a call is active.
     */
    override fun onDisconnected(connection: Connection?, errorCode: Int, error: String) {
        if (activeConnection != null && connection != null) {
            if (activeConnection == connection) {
                activeConnection = null
            }
            Log.e(TAG, String.format("Connection error: %s", error))
        }
        consultationForm?.queueToken?.let { tokenID ->
            prescriptionPresenter?.fetchPrescriptionByQueueToken(tokenID)
        }
    }

    /**
     * Any current call is dropped before the pending one is accepted, and the pending one then
     * becomes the active call.
     */
    private fun answer() {
        activeConnection?.disconnect()
        pendingConnection?.accept()
        activeConnection = pendingConnection
        pendingConnection = null
    }

    private fun retrieveCapabilityToken() {
        // The result comes back through onCreateToken, or through onError.
        callPresenter.generateCallToken(user)
    }

    private fun initializeTwilioClientSDK() {
        // Initialisation is asynchronous, so the token is requested from onInitialized. If the SDK
        // is already initialised, the token is requested right away.
        if (!Twilio.isInitialized()) {
            Twilio.initialize(applicationContext, initListener)
        } else {
            retrieveCapabilityToken()
        }
    }

    /**
     * This property is set during construction, so it is ready before onCreate calls
     * initializeTwilioClientSDK.
     */
    private val initListener = object : Twilio.InitListener {
        override fun onInitialized() {
            Twilio.setLogLevel(Log.DEBUG)
            retrieveCapabilityToken()
        }

        // The screen is closed, and a toast explains why.
        override fun onError(e: Exception) {
            Log.e(TAG, e.toString())
            finish()
            Toast.makeText(this@ClientActivity, "Failed to initialize the Twilio Client SDK", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreateToken(callToken: CallToken?) {
        // A null CallToken or a null token ends the chain silently, and no call is placed.
        val token = callToken?.token ?: return
        createDevice(token)
    }

    override fun onEmpty() {}

    private fun connect() {
        // The stored auth token is sent as the mobile_no parameter.
        val authTokenOnly = CaldeVikApplication.instance.authTokenOnly
        // Null values are allowed in the map, because several fields come from nullable user or
        // form properties.
        val parameters = HashMap<String, String?>()
        parameters.put("To", getString(R.string.client_call_to))
        parameters.put("identity", clientProfile?.name)
        parameters.put("doctorgender", consultationForm?.genderPref)
        parameters.put("patientconcern", consultationForm?.name)
        parameters.put("device_id", CommonUtils.genId(this))
        parameters.put("queuetoken", consultationForm?.queueToken)
        parameters.put("first_name", user?.first_name)
        parameters.put("last_name", user?.last_name)
        parameters.put("gender", user?.gender)
        parameters.put("mobile_no", authTokenOnly)
        parameters.put("birthday", user?.birthday)

        // Without a device, SDK start-up is run again, and that chain ends in createDevice and
        // connect anyway.
        if (clientDevice != null) {
            activeConnection = clientDevice?.connect(parameters, this)
        } else {
            initializeTwilioClientSDK()
            Toast.makeText(this, "No existing device", Toast.LENGTH_SHORT).show()
        }
    }

    private fun disconnect() {
        // The connection is cleared before finish, so the call in onDestroy finds nothing left to
        // disconnect.
        activeConnection?.disconnect()
        activeConnection = null
        finish()
    }

    private fun showIncomingDialog() {
        // The dialog's buttons map to answer and to rejecting the pending call.
        alertDialog = Dialog.createIncomingCallDialog(answerCallClickListener(),
                cancelCallClickListener(), this)
        alertDialog?.show()
    }

    private fun answerCallClickListener(): DialogInterface.OnClickListener? {
        return DialogInterface.OnClickListener { dialog, which ->
            answer()
            alertDialog?.dismiss()
        }
    }

    private fun cancelCallClickListener(): DialogInterface.OnClickListener? {
        return DialogInterface.OnClickListener { dialog, which ->
            pendingConnection?.let {
                // pendingConnection is not cleared here. It is reset only by onDisconnected or
                // answer.
                pendingConnection?.reject()
            }
            alertDialog?.dismiss()
        }
    }

    private fun createDevice(capabilityToken: String) {
        // The first token creates the device with this activity as its DeviceListener. It also
        // registers a PendingIntent (request code 0, FLAG_UPDATE_CURRENT) that reopens this
        // activity for incoming calls.
        if (clientDevice == null) {
            clientDevice = Twilio.createDevice(capabilityToken, this)
            val intent = Intent(applicationContext, ClientActivity::class.java)
            val pendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            clientDevice?.setIncomingIntent(pendingIntent)
        } else {
            // Later tokens only refresh the existing device.
            clientDevice?.updateCapabilityToken(capabilityToken)
        }
        // connect runs for every token received, so each token places a new outgoing call.
        connect()
    }

    /**
     * Only name is read in this class; it becomes the identity parameter.
     */
    data class ClientProfile(val name: String? = "", val allowOutgoing: Boolean, val allowIncoming: Boolean)

    override fun onError(errorStringResource: Int) {
        /**
         * The alert is skipped while the activity is finishing. Confirming the alert closes the
         * screen.
         */
        if (!isFinishing) {
            alert(getString(errorStringResource), "Oops") {
                positiveButton(android.R.string.yes) { finish() }
            }.show()
        }
    }

    override fun onError(errorString: String) {
        if (!isFinishing) {
            alert(errorString, "Oops") {
                positiveButton(android.R.string.yes) { finish() }
            }.show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops both subscriptions and detaches the call presenter before the call and audio are
        // torn down.
        compositeDisposable.clear()
        connectivityDisposable?.dispose()
        callPresenter.detachView()
        // Ends any active call so it does not outlive this screen, and gives back the audio and
        // the device.
        disconnect()
        // Focus is given back only if the speaker toggle had taken it.
        if (speakerPhone) setAudioFocus(false)
        clientDevice?.release()
    }

    override fun onLoadPrescription(prescription: Prescription?) {
        // A SummaryFeedback screen opens only for a finished prescription, and it receives the id
        // as a string.
        if (prescription != null && prescription.finished) {
            val intent = Intent(this, SummaryFeedback::class.java)
            intent.putExtra("extra_prescription_id", "${prescription.id}")
            startActivity(intent)
        }

        // In every case the result code 10001 is returned with an empty intent, and the screen
        // closes.
        setResult(10001, Intent())
        finish()
    }

    override fun onLoadPrescriptions(prescriptions: List<Prescription>) {
    }

}
