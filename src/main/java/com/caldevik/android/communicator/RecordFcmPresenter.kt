/*
 * Sends an FCM key and device id to the server with the application's auth token and reports the
 * outcome to its RecordFcmMvpView. The request runs on the io scheduler and delivers on the main
 * thread. Its subscription is held in a CompositeDisposable that detachView disposes.
 */
package com.caldevik.android.communicator

import android.util.Log

import com.caldevik.android.CaldeVikApplication
import com.caldevik.android.R
import com.caldevik.android.model.FcmKey
import com.caldevik.android.service.ApiService
import com.caldevik.android.service.ServiceGenerator
import com.caldevik.android.view.base.BasePresenter
import com.caldevik.android.view.news.NewsPresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

import retrofit2.Response

open class RecordFcmPresenter : BasePresenter<RecordFcmMvpView>
() {
    private var compositeDisposable: CompositeDisposable = CompositeDisposable()

    override fun detachView() {
        super.detachView()
        // A disposed CompositeDisposable also disposes anything added to it later, so after
        // detachView this instance can no longer record.
        compositeDisposable.dispose()
    }

    fun recordFcmKey(fcmKey: FcmKey) {
        checkViewAttached()
        Log.e(TAG, "with token")
        val observable = ServiceGenerator.createService(ApiService::class.java)
                .recordFcmKey(CaldeVikApplication.instance.authToken, fcmKey.key,
                        fcmKey.deviceId)

        // The observable emits Response<ResponseBody>, so HTTP error statuses arrive in onNext
        // rather than onError.
        compositeDisposable.add(observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<Response<ResponseBody>>() {

                    override fun onComplete() {}

                    override fun onError(e: Throwable) {
                        mvpView?.onError(R.string.failed_to_fetch_news)
                    }

                    override fun onNext(t: Response<ResponseBody>) {
                        // A status outside 200..299 reports an error, but only while a view is
                        // still attached.
                        if (!t.isSuccessful) {
                            if (checkifViewAttached()) { mvpView?.onError(R.string.failed_to_fetch_news) }
                            return
                        }
                        // A successful response with an empty body reports nothing to the view,
                        // neither success nor error.
                        if (t.body() == null) {
                            return
                        }
                        if (checkifViewAttached()) {
                            mvpView?.onSaveFcmKey()
                        }

                    }
                })
        )


    }

    companion object {

        private val TAG = NewsPresenter::class.java.simpleName
    }
}
