/*
 * Base for list fragments that refresh on a timer: startPooling attaches a view to a private
 * PoolPresenter and starts its timer, and stopPooling detaches it, clearing the timer so
 * startPooling can run again.
 */
package com.caldevik.android.view.pooling

import com.caldevik.android.util.Constants
import com.caldevik.android.view.base.RecyleViewFragment

abstract class PoolingFragment : RecyleViewFragment(), PoolingMvpView {

    private val poolPresenter = PoolPresenter()

    override fun onError(errorString: String) {
        super<PoolingMvpView>.onError(errorString)
    }

    override fun onRequestFinished() {
        super<PoolingMvpView>.onRequestFinished()
    }

    override fun onRequestStarted() {
        super<PoolingMvpView>.onRequestStarted()
    }

    /**
     * The view passed in, not necessarily this fragment, gets the refresh callbacks.
     */
    fun startPooling(poolingMvpView: PoolingMvpView, intervalInMillis: Int = Constants.DEFAULT_POOL_TIME) {
        poolPresenter.attachView(poolingMvpView)
        poolPresenter.startPooling(intervalInMillis)
    }

    fun stopPooling() {
        poolPresenter.detachView()
    }
}
