/*
 * Lists the callbacks through which chat activity reaches a messages screen. These cover Twilio
 * Chat messages, member typing and channel events, upload progress, the count of remaining chats
 * and the queue position. It extends MvpView, so the request and error hooks come from there as
 * well. Only onDoctorRecieved and onUploadFinished have empty defaults; an implementer must supply
 * every other method.
 */
package com.caldevik.android.view.messages

import com.belsara.caldevik_api.models.ChatQueue
import com.caldevik.android.model.ChannelUpdate
import com.caldevik.android.model.MessageItem
import com.caldevik.android.view.base.MvpView
import com.twilio.chat.Channel
import com.twilio.chat.Member
import com.twilio.chat.Message

interface MessagesMvpView : MvpView {
    fun onUploadStarted()

    fun onMessageSent(message: Message)

    fun onMessagesAdded(messages: List<MessageItem>)

    fun messageStatusUpdated(message: Message)

    fun onTypingStarted(member: Member)

    fun onMessageAdded(message: Message)

    fun onMessageDeleted(message: Message)

    fun onChannelDeleted(channel: Channel?)

    fun onTypingEnded(member: Member)

    fun progressUpdate(progress: Int)

    fun onChannelSubscribed(channel: Channel?)

    fun onMessageRemainingRecieved(no_of_chats: String?)

    fun onQueueNumberRecieved(chatQueue: ChatQueue)

    fun onZeroChatRemaining()
    fun onDoctorRecieved(channelUpdate: ChannelUpdate?) {

    }

    fun onUploadFinished() {

    }

    fun onOtherChannelDeleted(channel : Channel?)
}
