/*
 * Callbacks the consultation presenter uses to update the view: chat and call availability,
 * queue-token creation, Twilio Chat channel create, join, delete or restore outcomes, and opening
 * the call screen with the current form.
 */
package com.caldevik.android.view.consult

import com.caldevik.android.model.ChatAndCallAvailability
import com.caldevik.android.model.ConsultationForm
import com.caldevik.android.model.QueueToken
import com.caldevik.android.view.base.MvpView
import com.twilio.chat.Channel

interface ConsultMvpView : MvpView {
    fun onChatAndCallAvailability(chatAndCallAvailability: ChatAndCallAvailability?, fromCall: Boolean)
    fun onQueueTokenCreated(queueToken: QueueToken?)
    fun onChannelCreatedAndJoined(channel: Channel)
    fun onErrorDeleteChannel()
    fun onChannelDeleted()
    fun onCreateNewChannel()
    /**
     * The restored channel comes with its consultation form, which may be null.
     */
    fun onRestorePreviousChannel(channel: Channel, consultationForm: ConsultationForm?)
    fun showCallActivity(consultationForm: ConsultationForm?)
}
