/*
 * Receives the availability result on success; failures arrive through the inherited MvpView error
 * callbacks.
 */
package com.caldevik.android.view.chat_call_availability

import com.caldevik.android.model.ChatAndCallAvailability
import com.caldevik.android.view.base.MvpView

interface ChatAndCallAvailabilityView : MvpView {

    fun onChatAndCallAvailability(chatAndCallAvailability: ChatAndCallAvailability)
}
