/*
 * Runs the chat screen for one consultation, built from a ConsultationForm passed in the launch
 * intent; without that form the activity closes at once. MessagesPresenter drives the channel:
 * listenToChannel leads to onChannelSubscribed, which builds the list and input and then asks for
 * the history, delivered to onMessagesAdded. Later presenter callbacks add, update or remove
 * entries in messageList and notify the adapter. A queue fragment is shown until an agent with a
 * username is assigned. When the channel is deleted, the prescription is fetched, and a finished
 * one opens the summary screen and ends this one with result code 10001.
 */
package com.caldevik.android.view.messages

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.NetworkInfo
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.belsara.caldevik_api.models.ChatQueue
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.google.gson.Gson
import com.caldevik.android.CaldeVikApplication
import com.caldevik.android.R
import com.caldevik.android.adapter.ChatAdapter
import com.caldevik.android.model.Agent
import com.caldevik.android.model.ChannelUpdate
import com.caldevik.android.model.ChatAndCallAvailability
import com.caldevik.android.model.ConsultationForm
import com.caldevik.android.model.MessageItem
import com.caldevik.android.model.Prescription
import com.caldevik.android.util.RecyclerItemClickListener
import com.caldevik.android.util.capitalize
import com.caldevik.android.view.base.BaseActivity
import com.caldevik.android.view.chat_call_availability.ChatAndCallAvailabilityView
import com.caldevik.android.view.chat_call_availability.ChatAndCallAvailabityPresenter
import com.caldevik.android.view.custom.ImageViewerActivity
import com.caldevik.android.view.no_agent_available.NoAvailableAgentFragment
import com.caldevik.android.view.prescription.PrescriptionMvpView
import com.caldevik.android.view.prescription.PrescriptionPresenter
import com.caldevik.android.view.summary.SummaryFeedback
import com.caldevik.android.view.upgrade_account.AccountUpgradeActivity
import com.caldevik.android.view.widget.RecyclerViewMargin
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.twilio.chat.Channel
import com.twilio.chat.ChatClient
import com.twilio.chat.Member
import com.twilio.chat.Message

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_messages.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.indeterminateProgressDialog

/**
 * Acts as the view for the messages, availability and prescription presenters, and as the click
 * and retry target of the adapter, list and no-agent fragment, so most methods here are callbacks
 * those objects invoke.
 */
class MessagesActivity : BaseActivity(),
    ChatAdapter.OnChatAdapterInterAction,
    RecyclerItemClickListener.OnItemClickListener,
    ChatAndCallAvailabilityView, MessagesMvpView, NoAvailableAgentFragment.AvailabilityFragmentInterAction, PrescriptionMvpView {
    /**
     * Tag for every Log call in this class.
     */
    private var TAG = MessagesActivity::class.java.simpleName

    private lateinit var messagesPresenter: MessagesPresenter
    private lateinit var prescriptionPresenter: PrescriptionPresenter
    private lateinit var chatAndCallPresenter: ChatAndCallAvailabityPresenter

    /**
     * Filled only from the intent extra in onCreate; the channel sid, gender preference, queue
     * token and restore flag used later all come from here.
     */
    private lateinit var consultationForm: ConsultationForm
    private lateinit var adapter: ChatAdapter



    /**
     * Read from the shared chat client in onCreate; stays null when the application has no client.
     */
    private var identity: String? = null
    /**
     * The same list is passed to ChatAdapter, and its indexes are used directly as adapter
     * positions in onItemClick and in the notify calls.
     */
    private var messageList: ArrayList<MessageItem> = ArrayList()


    /**
     * Both subscriptions are made in onResume and disposed in onPause, so they only live while the
     * screen is in the foreground.
     */
    private var internetDisposable: Disposable? = null
    private var connectivityDisposable: Disposable? = null


    /**
     * Set in onCreate, before listenToChannel starts, so it is ready when setupListView hands it
     * to the adapter.
     */
    private var openingMessage: String = ""

    /**
     * Null until the first successful crop in onActivityResult, so upload start and finish
     * callbacks before then show and dismiss nothing.
     */
    private var uploadProgressDialog: ProgressDialog? = null

    private fun dismissUploadDialog() {
        if (uploadProgressDialog != null && uploadProgressDialog!!.isShowing) {
            uploadProgressDialog?.dismiss()
        }
    }

    /**
     * Created on first use by onRequestStarted or onRequestFinished and then reused for every
     * request.
     */
    private val progressDialog: ProgressDialog by lazy {
        indeterminateProgressDialog("Please wait a bit\u2026", "Sending message")
    }


    /**
     * Fills the header from the agent; with a null agent both text lines come out as the word
     * null, because String.format prints null arguments that way.
     */
    private fun initDoctorView(channelDoctor: Agent?) {
        val txtdocName: AppCompatTextView = findViewById(R.id.tv_doctor_name)
        txtdocName.text = String.format(
            "%s\n%s",
            channelDoctor?.fullName,
            channelDoctor?.specializationFormatted
        )
        val imgDoctorPic = findViewById<AppCompatImageView>(R.id.img_doctor)


        Glide.with(this).load(channelDoctor?.profile_pic)
            .apply(RequestOptions.circleCropTransform())
            .into(imgDoctorPic)
    }


    /**
     * Pops every back-stack entry, including the queue fragment that replaceFragment added; with
     * an empty stack nothing happens.
     */
    private fun removeQueueFragment() {
        val manager = supportFragmentManager
        if (manager.backStackEntryCount > 0) {
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    /**
     * The fragment is added on top rather than replacing, and it goes on the back stack so
     * removeQueueFragment can pop it. commitAllowingStateLoss avoids an exception if the state was
     * already saved.
     */
    private fun replaceFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.addToBackStack(null)
        transaction.add(R.id.queue_container, fragment)
        transaction.commitAllowingStateLoss()

        // Asks for the queue position about two seconds after the fragment is added.
        showQueueNum()

    }


    private fun safelyDispose(disposable: Disposable?) {
        if (disposable != null && !disposable.isDisposed) {
            disposable.dispose()
        }
    }

    /**
     * The box is cleared only in onMessageSent, so the typed text stays if the send does not
     * complete.
     */
    private fun sendMessage() {
        val inputText = messageInput.text.toString()
        messagesPresenter.sendMessage(inputText)
        messageInput.requestFocus()
    }


    private fun setupInput(channel: Channel?) {
        messageInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        // Only Enter reported as IME_NULL on key-down sends; the listener returns true for every
        // action, so no editor action is handled elsewhere.
        messageInput.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_NULL && event.action == KeyEvent.ACTION_DOWN) {
                sendMessage()
            }
            true
        }
        sendButton.setOnClickListener { sendMessage() }
    }


    /**
     * Called from onChannelSubscribed, which must run before any message callback, because those
     * callbacks use the lateinit adapter.
     */
    private fun setupListView() {
        val cornerRadius = resources.getDimensionPixelOffset(R.dimen.image_corner_radius)
        adapter = ChatAdapter(messageList, user?.email, cornerRadius, this)
        adapter.openingMessage = openingMessage
        // Any change or insertion scrolls to the newest entry, so status updates and new messages
        // keep the view at the bottom.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                message_list_view.scrollToPosition(messageList!!.size - 1)

            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                message_list_view.scrollToPosition(messageList!!.size - 1)

            }
        })

        val recyclerViewMargin = RecyclerViewMargin(8, 20, 8, 20, 0)
        message_list_view.addItemDecoration(recyclerViewMargin)
        message_list_view.adapter = adapter
        // stackFromEnd anchors a short list to the bottom, as chat views usually are.
        message_list_view.layoutManager = LinearLayoutManager(this).apply {
            orientation = LinearLayoutManager.VERTICAL
            stackFromEnd = true
        }

        message_list_view.addOnItemTouchListener(
            RecyclerItemClickListener(
                this,
                message_list_view,
                this
            )
        )
    }

    /**
     * A reload: the whole list is replaced, not merged, and the view jumps to the last entry.
     */
    override fun onMessagesAdded(messages: List<MessageItem>) {
        messageList.clear()
        // After clear() the size is always 0, so a placeholder item with no message is always put
        // at position 0, ahead of the loaded messages. Adapter positions are therefore one more
        // than their index in messages.
        if (messageList.size == 0) {
            messageList.add(MessageItem(null, null, "notme"))
        }


        messageList.addAll(messages)
        adapter.notifyDataSetChanged()

        message_list_view.scrollToPosition(messageList!!.size - 1)

    }


    /**
     * Only the newest entry is replaced, and only if the current user wrote it; a status change on
     * an older or received message is ignored. A new MessageItem is stored so the adapter rebinds
     * that row.
     */
    override fun messageStatusUpdated(message: Message) {
        val item = messageList.find { it.message?.getSid() == message.getSid() }
        if (item == messageList.last()) {
            if (item?.message?.getAuthor() == user?.email
            ) {
                val index = messageList.indexOf(item)
                messageList[index] = MessageItem(message, null, user?.email)
                adapter.notifyItemChanged(index)
            }
        }

    }


    /**
     * The count is shown as given, so a null count reads as the word null.
     */
    override fun onMessageRemainingRecieved(no_of_chats: String?) {
        txt_remaining_chats.visibility = View.VISIBLE
        txt_remaining_chats.text = "Chat Remaining " + no_of_chats
    }

    /**
     * Posted to the UI thread so that it may be called from any thread; a value below 100 shows
     * the bar, 100 or more hides it.
     */
    override fun progressUpdate(progress: Int) {
        runOnUiThread {
            if (progress < 100) {
                Log.e(TAG, "progress up" + progress)
                progress_bar.visibility = View.VISIBLE
            } else {
                Log.e(TAG, "closing " + progress)
                progress_bar.visibility = View.GONE
            }
        }
    }

    /**
     * Removal happens only on OK; the dialog has no cancel button, so closing it any other way
     * keeps the message.
     */
    override fun onMessageLongPress(messageItem: MessageItem) {
        alert {
            message = "Delete message?"
            positiveButton(R.string.ok) { messagesPresenter.removeMessageFromTwillio(messageItem) }
            show()
        }

    }

    /**
     * Because the adapter uses messageList, the position indexes it directly, including the
     * placeholder at 0, which has no message and so does nothing. Only image messages react: a
     * missing path does nothing, an empty one shows a toast, and a non-empty one opens the viewer.
     */
    override fun onItemClick(view: View, position: Int) {
        super.onItemClick(view, position)
        val item = messageList[position]
        val attributes = item.message?.attributes
        if (attributes != null) {
            // opt() instead of get(): attributes without a media type belong to plain text messages
            if (attributes.opt("media_type") == "image") {
                if (!attributes.has("path")) return
                val imageUrl = attributes.getString("path")
                if (imageUrl.isNotEmpty()) {
                    val intent: Intent = ImageViewerActivity.newIntent(
                        this,
                        arrayListOf(imageUrl),
                        imageUrl
                    )
                    startActivity(intent)
                } else {
                    Toast.makeText(this, "Image might be deleted", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onLongItemClick(view: View?, position: Int) {
        super.onLongItemClick(view, position)
    }

    /**
     * An agent with a non-empty username removes the queue fragment; any non-null agent updates
     * the header.
     */
    override fun onDoctorRecieved(channelUpdate: ChannelUpdate?) {
        super.onDoctorRecieved(channelUpdate)
        Log.e(TAG, "got agent" + channelUpdate?.channelInfo?.doctor)
        val doctor = channelUpdate?.channelInfo?.doctor
        if (doctor != null) {
            if (doctor.username.isNotEmpty()) {
                removeQueueFragment()
                Log.e(TAG, "remove queue")
            }
            initDoctorView(doctor)
        }
    }

    /**
     * The index is read before removal, since later positions shift down by one once the item is
     * gone.
     */
    override fun onMessageDeleted(message: Message) {
        val item: MessageItem? = messageList.find { it.message?.getSid() == message.getSid() }
        val index = messageList.indexOf(item)
        messageList.remove(item)
        adapter.notifyItemRemoved(index)
    }

    /**
     * Back never closes the screen directly; it always goes through the exit confirmation.
     */
    override fun onBackPressed() {
        showAlertConfirm()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messages)

        // The client may be null; it is passed on to the presenter as it is.
        val chatClient: ChatClient? = CaldeVikApplication.getInstance().basicClient?.chatClient
        identity = chatClient?.myIdentity

        // Without the form nothing is set up, so the screen just closes.
        if (intent.hasExtra(EXTRA_CHANNEL_FORM)) {
            //get consultation form

            this.consultationForm = intent.getParcelableExtra(EXTRA_CHANNEL_FORM)
        } else {
            finish()
            return
        }


        this.messagesPresenter = MessagesPresenter(chatClient, consultationForm)
        messagesPresenter.attachView(this)

        this.chatAndCallPresenter = ChatAndCallAvailabityPresenter()
        this.chatAndCallPresenter.attachView(this)
        // The result arrives in onChatAndCallAvailability and sets the remaining-chats label.
        this.chatAndCallPresenter.getNumOfCallsAndChat()


        this.prescriptionPresenter = PrescriptionPresenter(this)
        this.prescriptionPresenter.attachView(this)

        // The back button gets the confirm handler but is then made invisible, so the system back
        // key reaches the confirmation.
        val mBanner = findViewById<View>(R.id.banner)
        mBanner.findViewById<ImageButton>(R.id.btn_back)
            .setOnClickListener { showAlertConfirm() }
        val mBtnBack = mBanner.findViewById<ImageButton>(R.id.btn_back)
        mBtnBack.visibility = View.INVISIBLE

        // A missing first name is written as the word null in the greeting.
        openingMessage = "Hi " + user?.first_name + "! Welcome to CareLine. How may I help you?"


        progress_bar.visibility = View.GONE
        // Setup continues in onChannelSubscribed once the channel is joined.
        messagesPresenter.listenToChannel()


        val mBtnSendImage = findViewById<Button>(R.id.btn_send_image)
        // The cropper returns its result to onActivityResult.
        mBtnSendImage.setOnClickListener {
            CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .start(this)
        }

        // Only a new consultation shows the queue; a restored one starts without it.
        if (!consultationForm.fromRestore)
            replaceFragment(OnQueueFragment.newInstance())
    }

    override fun onZeroChatRemaining() {
        val zeroChatTitle = resources
            .getString(R.string.empty_zero_chat)
        // Yes opens the upgrade screen and leaves this chat open; No only closes the dialog.
        alert("Reload?", zeroChatTitle) {
            positiveButton(android.R.string.yes) {

                val intent = Intent(this@MessagesActivity, AccountUpgradeActivity::class.java)
                startActivity(intent)
            }
            negativeButton(android.R.string.no) {

            }
        }.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        messagesPresenter.detachView()
    }

    override fun onError(errorString: String) {
        super<MessagesMvpView>.onError(errorString)
    }

    /**
     * finish only schedules closing, so the alert and the queue label are still set even for a
     * channel-creation error.
     */
    override fun onError(errorStringResource: Int) {

        if (errorStringResource == R.string.error_create_channel) {
            finish()
        }
        showAlert(R.string.error_request, errorStringResource)

        txt_queue_number.setText(errorStringResource)
    }


    /**
     * The checks keep a running request from showing the dialog twice or dismissing it when it is
     * hidden.
     */
    override fun onRequestStarted() {
        if (!progressDialog.isShowing)
            progressDialog.show()
    }

    override fun onRequestFinished() {
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

    /**
     * Order matters: the list and input exist before loadAndShowMessages delivers messages. A bad
     * or missing attributes JSON, or a missing doctor, is caught and logged so loading still goes
     * on.
     */
    override fun onChannelSubscribed(channel: Channel?) {
        setupListView()
        setupInput(channel)


        try {
            val channelResponse = Gson().fromJson(channel?.attributes.toString(), ChannelUpdate::class.java)
            initDoctorView(
                channelResponse.channelInfo.doctor
            )
        } catch (ex: Exception) {
            Log.e(TAG, "error")
        }

        messagesPresenter.loadAndShowMessages()


    }

    override fun onResume() {
        super.onResume()

        connectivityDisposable = ReactiveNetwork.observeNetworkConnectivity(applicationContext)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { connectivity ->
                Log.d(TAG, connectivity.toString())
                val state = connectivity.state()

                // Disconnected, disconnecting and connecting show the banner and connected hides
                // it; any other state changes the text but leaves visibility as it was.
                when (state) {
                    NetworkInfo.State.DISCONNECTED ->
                        textview_status.visibility = View.VISIBLE
                    NetworkInfo.State.DISCONNECTING ->
                        textview_status.visibility = View.VISIBLE
                    NetworkInfo.State.CONNECTING ->
                        textview_status.visibility = View.VISIBLE
                    NetworkInfo.State.CONNECTED ->
                        textview_status.visibility = View.GONE
                    else -> {
                    }
                }
                textview_status.text = state.name.capitalize()
            }


        // The internet-reachability result is received but not used for anything.
        internetDisposable = ReactiveNetwork.observeInternetConnectivity()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { isConnected -> }
    }

    /**
     * Ending both subscriptions here matches onResume, so each resume starts fresh subscriptions
     * and none touches the views while paused.
     */
    override fun onPause() {
        super.onPause()
        safelyDispose(connectivityDisposable)
        safelyDispose(internetDisposable)
    }

    /**
     * A successful crop creates the upload dialog and uploads to this channel; a crop error
     * dismisses it; any other result, such as a cancel, does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri
                uploadProgressDialog = indeterminateProgressDialog("Please wait a bit\u2026", "Uploading photo")
                messagesPresenter.uploadPhoto(resultUri, consultationForm.channelSid)
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                dismissUploadDialog()
            }
        }
    }

    override fun onUploadStarted() {
        showUploadDialog()
    }

    override fun onUploadFinished() {
        super.onUploadFinished()
        dismissUploadDialog()
    }

    /**
     * Shows nothing when no crop has created the dialog yet, or when it is already visible.
     */
    private fun showUploadDialog() {
        if (uploadProgressDialog != null && !uploadProgressDialog!!.isShowing) {
            uploadProgressDialog?.show()
        }
    }


    /**
     * Acts as a two-second delay: ticks do nothing, and only onFinish requests the queue number
     * for this channel and gender preference.
     */
    private fun showQueueNum() {

        object : CountDownTimer(2000, 1000) {

            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                messagesPresenter.getUserQueueNumberInit(
                    consultationForm.channelSid,
                    consultationForm.genderPref
                )
            }
        }.start()
    }

    override fun onTypingStarted(member: Member) {
        Log.e(TAG, "member is typing " + member.getIdentity())
    }

    override fun onTypingEnded(member: Member) {
        Log.e(TAG, "member is typing  ended " + member.getIdentity())
    }

    /**
     * Another channel's deletion makes the screen ask for its queue position again after the same
     * delay.
     */
    override fun onOtherChannelDeleted(channel: Channel?) {
        showQueueNum()

    }

    /**
     * Without a queue token nothing is fetched; otherwise the result comes back in
     * onLoadPrescription.
     */
    override fun onChannelDeleted(channel: Channel?) {
        Log.e(TAG, "a channel has been deleted")
        consultationForm.queueToken?.let { prescriptionPresenter.fetchPrescriptionByQueueToken(it) }
    }

    /**
     * New messages go after the placeholder and history, at the end. Messages by anyone but the
     * current user are marked with the seen_at status.
     */
    override fun onMessageAdded(message: Message) {
        val item = MessageItem(message)
        messageList.add(item)
        adapter.notifyDataSetChanged()
        adapter.notifyItemInserted(messageList.indexOf(item))
        if (message.author != user?.email) {
            messagesPresenter.setMessageStatus(message, "seen_at")
        }
    }

    /**
     * Clears the input and closes the upload dialog if it is showing.
     */
    override fun onMessageSent(message: Message) {
        messageInput.setText("")
        dismissUploadDialog()
    }

    override fun onChatAndCallAvailability(chatAndCallAvailability: ChatAndCallAvailability) {
        onMessageRemainingRecieved(chatAndCallAvailability.noOfChats.toString())
    }

    /**
     * Only acts when the availability flag is exactly true, the queue container still holds an
     * OnQueueFragment, and a number came back; otherwise the response is dropped.
     */
    override fun onQueueNumberRecieved(chatQueue: ChatQueue) {
        if (chatQueue.getDoctorIsAvailable() == true) {

            val f = supportFragmentManager.findFragmentById(R.id.queue_container)
            if (f is OnQueueFragment) {
                val queueNumber = chatQueue.getQueueNumber()
                if (queueNumber != null) f.setQueueNumber(queueNumber)

            }

        }


    }

    override fun onClickRetry(fromCall: Boolean) {
        // The fromCall argument is ignored. A retry always restarts this screen with the same form.
        val intent = createIntent(this, consultationForm)
        startActivity(intent)
        finish()
    }

    override fun onLoadPrescriptions(prescriptions: List<Prescription>) {

    }

    override fun onLoadSavedPrescription(prescriptions: List<Prescription>) {
        super.onLoadSavedPrescription(prescriptions)

    }

    override fun onSavePrescription(data: Prescription) {
        super.onSavePrescription(data)
    }

    /**
     * A null or unfinished prescription changes nothing. A finished one opens the summary with its
     * id as a string and closes with 10001, the same code as a confirmed exit.
     */
    override fun onLoadPrescription(data: Prescription?) {

        if (data == null) return
        if (data.finished) {
            Log.e(TAG, data.toString())

            val intent = Intent(this, SummaryFeedback::class.java)
            intent.putExtra("extra_prescription_id", data.id.toString())
            startActivity(intent)
            setResult(10001, Intent())
            finish()
        }
    }


    companion object {
        private val EXTRA_CHANNEL_FORM = "com.caldevik.channel.form"


        /**
         * The form goes under the key that onCreate checks, so an intent built any other way makes
         * the activity close at once.
         */
        fun createIntent(context: Context?, consultationForm: ConsultationForm?): Intent {
            val i = Intent(context, MessagesActivity::class.java)
            i.putExtra(EXTRA_CHANNEL_FORM, consultationForm)
            return i
        }
    }


    /**
     * OK closes the chat with result code 10001; cancel only dismisses the dialog.
     */
    fun showAlertConfirm() {
        alert("Are you sure you want to exit chat?") {
            title = "Exit"
            positiveButton("ok") {
                val intent = Intent()
                setResult(10001, intent)
                finish()
            }
            negativeButton("cancel") {}
        }.show()
    }
}
