/*
 * Request lifecycle callbacks; only onError(Int) must be implemented, and the rest default to
 * no-ops.
 */
package com.caldevik.android.view.base

interface MvpView {
    fun onRequestStarted() {}

    fun onRequestFinished() {}

    fun onError(errorStringResource: Int)

    fun onError(errorString: String) {}
}
