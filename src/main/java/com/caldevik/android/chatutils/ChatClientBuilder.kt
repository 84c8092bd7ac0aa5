/*
 * Creates a Twilio ChatClient from an access token and relays the asynchronous outcome to a
 * caller-supplied listener. This object is itself the creation callback, and it passes on only the
 * error's message text.
 */
package com.caldevik.android.chatutils

import android.content.Context

import com.twilio.chat.CallbackListener
import com.twilio.chat.ChatClient
import com.twilio.chat.ErrorInfo

class ChatClientBuilder(private val context: Context): CallbackListener<ChatClient>() {
    private var buildListener: TaskCompletionListener<ChatClient, String>? = null
    fun build(token: String, listener: TaskCompletionListener<ChatClient, String> ) {
        val properties = ChatClient.Properties.Builder()
                .setRegion("us1").createProperties()

        // Stored before create so the callback finds it; a later build replaces it.
        this.buildListener = listener
        ChatClient.create(context.applicationContext, token, properties, this)
    }

    override fun onError(errorInfo: ErrorInfo?) {
        buildListener?.onError(errorInfo?.message)
    }

    override fun onSuccess(chatClient: ChatClient) {
        buildListener!!.onSuccess(chatClient)
    }


}
