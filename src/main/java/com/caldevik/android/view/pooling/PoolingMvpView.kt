/*
 * Contract for a view refreshed on a timer: onPoolRefresh is called on each tick, and the other
 * members keep MvpView's defaults.
 */
package com.caldevik.android.view.pooling

import com.caldevik.android.view.base.MvpView

interface PoolingMvpView : MvpView {
    fun onPoolRefresh()

    override fun onError(errorString: String) {
        super.onError(errorString)
    }

    override fun onRequestFinished() {
        super.onRequestFinished()
    }

    override fun onRequestStarted() {
        super.onRequestStarted()
    }
}
