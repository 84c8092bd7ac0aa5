/*
 * Fetches the subscription plans from the API with the app's auth token and hands them to the
 * attached view. The request runs on an IO thread and is observed on the main thread, so the view
 * callbacks run on the main thread. Each request is added to one CompositeDisposable that
 * detachView disposes, which ends a pending request; once disposed, the composite also disposes
 * anything added later, so a call after detach delivers nothing.
 */
package com.caldevik.android.view.upgrade_account

import android.util.Log
import com.caldevik.android.CaldeVikApplication
import com.caldevik.android.R
import com.caldevik.android.model.Subscription
import com.caldevik.android.service.ApiService
import com.caldevik.android.service.ServiceGenerator
import com.caldevik.android.view.base.BasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

open class SubscriptionPresenter : BasePresenter<SubscriptionMvpView>() {

    private val compositeDisposable = CompositeDisposable()

    override fun detachView() {
        super.detachView()
        compositeDisposable.dispose()
    }

    fun getSubscriptions() {
        val apiService = ServiceGenerator.createService(ApiService::class.java)
        val response = apiService.getSubscriptions(CaldeVikApplication.getInstance().authToken)

        compositeDisposable.add(response
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<Response<List<Subscription>>>() {
                    override fun onNext(response: Response<List<Subscription>>) {
                        // A non-2xx response is reported as an error resource and its body is not
                        // read.
                        if (!response.isSuccessful) {
                            Log.e(TAG, "onNext Failed $response")
                            // mvpView is null after detach, in which case the safe calls skip the
                            // view.
                            mvpView?.onError(R.string.error_failed_update_user)
                            return
                        }

                        // The body can be null, and the view receives it unchanged.
                        mvpView?.onLoadSubscription(response.body())
                    }

                    // Network and conversion failures land here and map to the same error resource
                    // as a failed response.
                    override fun onError(e: Throwable) {
                        Log.e(TAG, "onError Failed $e")
                        mvpView?.onError(R.string.error_failed_update_user)
                    }

                    // Only one response is expected, so completion needs no work.
                    override fun onComplete() {}
                })
        )
    }

    companion object {
        private val TAG = "SubscriptionPresenter"
    }
}
