/*
 * Generic callback pair reporting a result T or an error U.
 */
package com.caldevik.android.chatutils

interface TaskCompletionListener<T, U> {
    fun onSuccess(result: T?)
    fun onError(errorInfo: U?)
}
