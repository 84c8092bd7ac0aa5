/*
 * Drives the consultation screen where the user picks a call or a chat with a doctor. On creation
 * it reads the ConsultationForm from its arguments and attaches itself to two presenters, which
 * report back through the overridden view callbacks. It also asks for the user's remaining call
 * minutes and chats, and the answer updates the stored user and the counter labels. Each button
 * asks the consult presenter for availability and passes whether the request came from the call
 * button. The answer leads to a call token, a chat login followed by a chat token, a no-agent
 * screen, a settlement dialog or an alert. Channel callbacks then open the messages screen, offer
 * to restore an older channel, or run the chat check again.
 */
package com.caldevik.android.view.consult

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.AppCompatImageButton
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.caldevik.android.CaldeVikApplication
import com.caldevik.android.R
import com.caldevik.android.chatutils.BasicChatClient
import com.caldevik.android.model.ChannelUpdate
import com.caldevik.android.model.ChatAndCallAvailability
import com.caldevik.android.model.ConsultationForm
import com.caldevik.android.model.QueueToken
import com.caldevik.android.util.Constants
import com.caldevik.android.view.base.BaseFragment
import com.caldevik.android.view.call.ClientActivity
import com.caldevik.android.view.chat_call_availability.ChatAndCallAvailabilityView
import com.caldevik.android.view.chat_call_availability.ChatAndCallAvailabityPresenter
import com.caldevik.android.view.messages.MessagesActivity
import com.caldevik.android.view.no_agent_available.NoAvailableAgentActivity
import com.caldevik.android.view.widget.SettlementDialog
import com.sembozdemir.permissionskt.askPermissions
import com.twilio.chat.Channel

import org.jetbrains.anko.alert

class ConsultFragment : BaseFragment(), BasicChatClient.LoginListener, ChatAndCallAvailabilityView, ConsultMvpView {

    private val chatAndCallAvailabityPresenter = ChatAndCallAvailabityPresenter()
    /**
     * Passed in through newInstance and read in onCreateView. It is then filled with gender,
     * birthday, channel sid and the restore flag as the flow proceeds. If it is null,
     * checkChatAndCallAvailability requests nothing.
     */
    private var consultationForm: ConsultationForm? = null
    private var btnChat: AppCompatImageButton? = null
    /**
     * Created in onCreateView with the user stored at that moment, so it is null until the view is
     * built and every use goes through a safe call.
     */
    private var consultPresenter: ConsultPresenter? = null
    private var TAG = ConsultFragment::class.java.simpleName

    /**
     * Handles the call button click.
     */
    private val callClick = View.OnClickListener {
        call()
    }

    fun call() {
        activity?.let {
            // Only a grant starts the call check, and a denial does nothing. A rationale shows a
            // snackbar whose Retry asks again. "Never ask again" shows a snackbar pointing to
            // Settings whose Retry does nothing.
            it.askPermissions(Manifest.permission.RECORD_AUDIO) {
                onGranted {
                    showDialog()
                    checkChatAndCallAvailability(true)
                }

                onDenied {
                }

                onShowRationale { request ->
                    snack("You should grant permission for audio to call") {
                        request.retry()
                    }

                }

                onNeverAskAgain {
                    snack("You can change the permission on the Settings page")

                }
            }
        }

    }

    private fun snack(message: String, action: () -> Unit = {}) {
        // The indefinite length keeps the snackbar up until the user acts or it is replaced.
        // view!! means this may only run while the fragment has a view.
        Snackbar.make(view!!, message, Snackbar.LENGTH_INDEFINITE)
                .setAction("Retry") { action() }
                .show()
    }


    /**
     * Handles the chat button click when the user chooses to chat only.
     */
    private val chatClick = View.OnClickListener {
        chatWithDialog()
    }

    /**
     * The progress dialog is shown before the check so it covers the whole request. chat() on its
     * own skips the dialog.
     */
    fun chatWithDialog() {
        showDialog()
        chat()
    }

    fun chat() {
        checkChatAndCallAvailability(false)
    }

    /**
     * Chat login failed, so the progress dialog is closed and the message shown. The OK button
     * calls dismissDialog once more.
     */
    override fun onLoginError(errorMessage: String) {
        dismissDialog()
        activity?.alert(errorMessage, "Oops") {
            positiveButton(android.R.string.yes) {
                dismissDialog()
            }
        }?.show()
    }

    /**
     * Chat login succeeded, so the chat token is requested next.
     */
    override fun onLoginFinished() {
        createChatToken()

    }

    override fun onLoginStarted() {
        Log.e(TAG, "login started")
    }

    override fun onLogoutFinished() {}

    /**
     * Copies gender and birthday from the stored user into the form before sending it. If no user
     * is stored, the form is sent unchanged.
     */
    private fun createChatToken() {
        getUser()?.let {
            consultationForm?.gender = it.gender
            consultationForm?.birthday = it.birthday
        }
        consultPresenter?.createToken(ConsultPresenter.CONSULT_TYPE.CHAT, consultationForm)
    }


    private fun createCallToken() {
        consultPresenter?.createToken(ConsultPresenter.CONSULT_TYPE.CALL, consultationForm)
    }


    /**
     * Opens the chat screen once the channel is created and joined.
     */

    override fun onChannelCreatedAndJoined(channel: Channel) {
        dismissDialog()
        // The sid is saved on the form so that MessagesActivity receives the channel to open.
        consultationForm?.channelSid = channel.sid
        // REQUEST_CODE_CONSULT is used for both the chat and the call screen. onActivityResult
        // here only logs.
        startActivityForResult(MessagesActivity.createIntent(activity, consultationForm), Constants.REQUEST_CODE_CONSULT)
        closeVisibleFragment()
        btnChat?.setOnClickListener(chatClick)
    }

    /**
     * Closes the progress dialog and shows the error under the request-error title. The OK button
     * only closes the alert.
     */
    override fun onError(errorStringResource: Int) {
        dismissDialog()
        activity?.alert(getString(errorStringResource), getString(R.string.error_request)) {
            positiveButton(android.R.string.yes) {

            }
        }?.show()
        btnChat?.setOnClickListener(chatClick)
    }

    /**
     * Uses the ConsultMvpView implementation of this method.
     */
    override fun onError(errorString: String) {
        super<ConsultMvpView>.onError(errorString)
    }

    /**
     * Result of getNumOfCallsAndChat from onCreateView. Counts are written into the stored user as
     * strings and saved. Premium users get both labels hidden. For others, 15 call minutes and 3
     * chats read "15 mins left" and "3 chats left". Nothing happens when no user is stored.
     */
    override fun onChatAndCallAvailability(chatAndCallAvailability: ChatAndCallAvailability) {
        getUser()?.let {
            it.numOfCalls = chatAndCallAvailability.noOfCallsInMinutes.toString()
            it.numOfChat = chatAndCallAvailability.noOfChats.toString()
            it.get_subscription_type = chatAndCallAvailability.getSubscriptionType
            saveUser(it)
            if (it.isPremium) {
                view!!.findViewById<TextView>(R.id.txt_remaining_calls).visibility = View.GONE
                view!!.findViewById<TextView>(R.id.txt_remaining_chats).visibility = View.GONE
            } else {
                view!!.findViewById<TextView>(R.id.txt_remaining_calls).text = chatAndCallAvailability.noOfCallsInMinutes.toString() + " mins left"
                view!!.findViewById<TextView>(R.id.txt_remaining_chats).text = chatAndCallAvailability.noOfChats.toString() + " chats left"
                view!!.findViewById<TextView>(R.id.txt_remaining_calls).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.txt_remaining_chats).visibility = View.VISIBLE
            }
        }

    }

    override fun onErrorDeleteChannel() {
        dismissDialog()
    }

    /**
     * This and onChannelDeleted run the chat check again without showing a new progress dialog.
     */
    override fun onCreateNewChannel() {
        chat()
    }

    override fun onChannelDeleted() {
        chat()
    }

    override fun onRequestStarted() {
        super<ConsultMvpView>.onRequestStarted()
    }

    override fun onQueueTokenCreated(queueToken: QueueToken?) {
        Log.e(TAG, "queue token recieved ${queueToken?.queue_token}")
    }

    override fun onRequestFinished() {
        super<ConsultMvpView>.onRequestFinished()
    }

    override fun onRequestRefresh() {

    }

    /**
     * Answer to checkChatAndCallAvailability, and a null answer is ignored. Error 1074 with a
     * message shows an alert whose OK opens the profile for editing. Error 1074 with an empty
     * message falls through to the normal path below. Any other non-empty message is shown and
     * ends the flow.
     */
    override fun onChatAndCallAvailability(chatAndCallAvailability: ChatAndCallAvailability?, fromCall: Boolean) {
        if (chatAndCallAvailability != null) {
            if (chatAndCallAvailability.error_code == 1074) {
                // Error 1074 sends the user to edit their profile
                if (chatAndCallAvailability.message.isNotEmpty()) {
                    activity?.alert(chatAndCallAvailability.message, getString(R.string.oops)) {
                        positiveButton(android.R.string.yes) {
                            showProfilePageAsEditable()
                        }
                    }?.show()
                    dismissDialog()
                    return
                }
            } else if (chatAndCallAvailability.message.isNotEmpty()) {
                activity?.alert(chatAndCallAvailability.message, getString(R.string.oops)) {
                    positiveButton(android.R.string.yes) {
                    }
                }?.show()
                dismissDialog()
                return
            }
            // fromCall comes from checkChatAndCallAvailability. true takes the call path,
            // false the chat path.
            if (fromCall) {
                // Example: canCall true with 0 doctors on call opens the no-agent screen with
                // "call". With 2 doctors, a call token is requested. canCall false closes the
                // dialog and shows the settlement dialog with isCall set to true.
                if (chatAndCallAvailability.canCall) {
                    if (chatAndCallAvailability.availableDoctorOnCall > 0) {
                        createCallToken()
                    } else {
                        showNoAvailableDoctor("call")
                        dismissDialog()
                    }
                } else {
                    dismissDialog()
                    showReloadScreen(chatAndCallAvailability.apply { isCall = true })
                }
            } else {
                if (chatAndCallAvailability.canChat) {
                    if (chatAndCallAvailability.availableDoctorOnChat > 0) {
                        // Chat first logs in to the chat client with the user's email.
                        // onLoginFinished or onLoginError continues from there.
                        CaldeVikApplication.instance.basicClient.login(getUser()?.email, this)
                    } else {
                        showNoAvailableDoctor("chat")
                        dismissDialog()
                    }

                } else {
                    dismissDialog()
                    showReloadScreen(chatAndCallAvailability.apply { isCall = false })
                }
            }
        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e(TAG, "called from fragment")
    }

    private fun showNoAvailableDoctor(type: String) {
        // Started through the activity, so the result with request code 12 goes to the activity,
        // not to this fragment's onActivityResult.
        activity?.startActivityForResult(NoAvailableAgentActivity.createIntent(activity, type), 12)

    }

    private fun showReloadScreen(chatAndCallAvailability: ChatAndCallAvailability) {
        // Shown as a child fragment under the tag "settlement".
        SettlementDialog.newInstance(chatAndCallAvailability).show(childFragmentManager, "settlement")
    }

    /**
     * Both presenters are detached here, so no late result reaches a fragment that is gone.
     */
    override fun onDetach() {
        super.onDetach()
        consultPresenter?.detachView()
        chatAndCallAvailabityPresenter.detachView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_consult, container, false)
        setBannerTitle(view, R.string.consult, R.string.consult_consultation)
        // This key must match the one written by newInstance. showCallActivity reuses it as the
        // intent extra for ClientActivity.
        consultationForm = arguments?.getParcelable("com.caldevik.channel.form")
        Log.e(TAG, "consultationForm $consultationForm")
        // The presenters are created and attached before the availability request, so the answer
        // has a view to reach.
        consultPresenter = ConsultPresenter(getUser())
        consultPresenter?.attachView(this)
        chatAndCallAvailabityPresenter.attachView(this)
        chatAndCallAvailabityPresenter.getNumOfCallsAndChat()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super<BaseFragment>.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.txt_back).setOnClickListener { closeVisibleFragment() }
        view.findViewById<View>(R.id.item_banner).findViewById<TextView>(R.id.txt_details).setText(R.string.kindly_select)
        view.findViewById<ImageView>(R.id.btn_call).setOnClickListener(callClick)
        view.findViewById<AppCompatImageButton>(R.id.btn_chat).setOnClickListener(chatClick)
    }

    companion object {

        /**
         * Only compared in onRequestPermissionsResult. call() asks through askPermissions instead.
         */
        private val MIC_PERMISSION_REQUEST_CODE = 1


        fun newInstance(consultationForm: ConsultationForm?): ConsultFragment {
            val args = Bundle()
            args.putParcelable("com.caldevik.channel.form", consultationForm)

            val fragment = ConsultFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        // Runs the same step as the granted path in call() when the request code is 1 and at least
        // one permission is listed. grantResults are not read.
        if (requestCode == MIC_PERMISSION_REQUEST_CODE && permissions.isNotEmpty()) {
            showDialog()
            checkChatAndCallAvailability(true)
        }


    }

    fun checkChatAndCallAvailability(fromCall: Boolean) {
        // Only runs when the form has a gender preference. With a null form or preference, nothing
        // is requested and no availability callback follows.
        consultationForm?.genderPref?.let { consultPresenter?.getChatAndCallAvailability(fromCall, it) }
    }

    override fun showCallActivity(consultationForm: ConsultationForm?) {
        dismissDialog()
        // Closes this fragment before ClientActivity opens, and passes the form under the same key
        // used for the arguments.
        closeVisibleFragment()
        Log.e(TAG, "consultationForm $consultationForm")
        val intent = Intent(activity, ClientActivity::class.java)
        intent.putExtra("com.caldevik.channel.form", consultationForm)
        startActivityForResult(intent, Constants.REQUEST_CODE_CONSULT)
    }

    override fun onRestorePreviousChannel(channel: Channel, consultationForm: ConsultationForm?) {
        // Offers to restore a previous chat channel. Restore marks the form and joins the old
        // channel. New Consultation parses the channel attributes into a ChannelUpdate only for
        // the log, deletes the channel by sid and clears the flag. A delete reported through
        // onChannelDeleted then runs the chat check again.
        consultationForm?.let { form ->
            activity?.alert("We have detected that you have a previous chat consultation, restore it?", "Restore Consultation") {

                positiveButton(R.string.restore) { dialog ->
                    form.fromRestore = true
                    consultPresenter?.joinChannel(channel)
                    dialog.dismiss()
                }
                negativeButton(R.string.new_consultation) { dialog ->
                    val channel_attribute = channel.attributes
                    val channel_update = gson.fromJson(channel_attribute.toString(), ChannelUpdate::class.java)
                    Log.e(TAG, channel_update.toString())
                    consultPresenter?.deleteChannel(channel.sid)
                    form.fromRestore = false
                    dialog.dismiss()

                }
            }?.show()
        }

    }


}
