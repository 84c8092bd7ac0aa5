/*
 * Drives periodic refreshes: startPooling adds a main-thread timer that calls onPoolRefresh on the
 * attached view, and detachView clears every running timer.
 */
package com.caldevik.android.view.pooling

import android.util.Log
import com.caldevik.android.view.base.BasePresenter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

open class PoolPresenter : BasePresenter<PoolingMvpView>() {

    companion object {
        private val TAG = "PoolPresenter"
    }

    private val compositeDisposable = CompositeDisposable()

    override fun detachView() {
        super.detachView()
        // clear, not dispose: the next attach starts polling again in the same container.
        compositeDisposable.clear()
    }

    fun startPooling(intervalInMillis: Int) {
        checkViewAttached()
        // The first tick comes one interval after subscribing, so 5000 ms gives refreshes at 5 s,
        // 10 s and so on. Each call adds another timer, so two calls without a detach double the
        // rate.
        compositeDisposable.add(Observable.interval(intervalInMillis.toLong(), TimeUnit.MILLISECONDS)
                .timeInterval()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { _ ->
                    Log.e(TAG, "&&&& on timer")
                    mvpView?.onPoolRefresh()
                })
    }

}
