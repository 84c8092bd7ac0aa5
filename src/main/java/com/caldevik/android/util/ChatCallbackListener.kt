/*
 * Wraps a Twilio Chat CallbackListener around two lambdas: success receives the result, while an
 * error goes first to CaldeVikApplication.instance.showError and then to fail.
 */
package com.caldevik.android.util

import com.caldevik.android.CaldeVikApplication
import com.twilio.chat.CallbackListener
import com.twilio.chat.ErrorInfo

class ChatCallbackListener<T>(val fail:(ErrorInfo) -> Unit = {}, val success: (T) -> Unit = {}) :
    CallbackListener<T>() {
    override fun onSuccess(element: T) {
        success.invoke(element)
    }

    override fun onError(err: ErrorInfo) {
        CaldeVikApplication.instance.showError(err)
        fail.invoke(err)
    }
}
