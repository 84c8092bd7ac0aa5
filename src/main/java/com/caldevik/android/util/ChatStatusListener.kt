/*
 * Does the same for the result-less StatusListener: onSuccess runs success, and onError calls
 * showError before fail; the class is open so it can be subclassed.
 */
package com.caldevik.android.util

import com.caldevik.android.CaldeVikApplication
import com.twilio.chat.ErrorInfo
import com.twilio.chat.StatusListener

open class ChatStatusListener(val fail: (ErrorInfo) -> Unit = {}, val success: () -> Unit = {}) :
    StatusListener() {
    override fun onSuccess() {
        success.invoke()
    }

    override fun onError(err: ErrorInfo) {
        CaldeVikApplication.instance.showError(err)
        fail.invoke(err)
    }
}
