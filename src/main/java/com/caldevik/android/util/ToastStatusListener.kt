package com.caldevik.android.util

import com.caldevik.android.CaldeVikApplication
import com.twilio.chat.ErrorInfo
import com.twilio.chat.StatusListener

/**
 * Tells the outcome of a chat call in a toast.
 */
class ToastStatusListener(private val successMessage: String, private val failureMessage: String) : StatusListener() {
    override fun onSuccess() {
        CaldeVikApplication.instance.showToast(successMessage)
    }

    override fun onError(errorInfo: ErrorInfo) {
        CaldeVikApplication.instance.showToast("$failureMessage: ${errorInfo.message}")
    }
}
