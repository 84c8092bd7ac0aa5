/*
 * Pairs a Twilio Chat Message with optional Members and a current-user string, both defaulting to
 * null.
 */
package com.caldevik.android.model

import com.twilio.chat.Members
import com.twilio.chat.Message

data class MessageItem(var message: Message?, val members: Members? = null, internal var currentUser: String? = null)
