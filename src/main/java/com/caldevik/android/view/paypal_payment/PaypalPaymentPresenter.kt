/*
 * Runs a Braintree payment against the backend in two steps. The view calls fetchClientToken to
 * get a client token, which is handed back with the amount and subscription id, and then calls
 * sendPaymentNonce to post the nonce made from that token. Each request runs on the IO scheduler
 * and reports on the main thread. All subscriptions share one container that detachView disposes.
 * HTTP failures and thrown errors both reach the view as a string-resource error.
 */
package com.caldevik.android.view.paypal_payment

import android.util.Log
import com.caldevik.android.CaldeVikApplication
import com.caldevik.android.R
import com.caldevik.android.model.BraintreeClientToken
import com.caldevik.android.service.ApiService
import com.caldevik.android.service.ServiceGenerator
import com.caldevik.android.view.base.BasePresenter
import com.caldevik.android.view.home.HomePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import retrofit2.Response

open class PaypalPaymentPresenter : BasePresenter<PaypalPaymentMvpView>() {

    companion object {
        private val TAG = HomePresenter::class.java.simpleName
    }

    private val compositeDisposable = CompositeDisposable()

    /**
     * Disposing rather than clearing also makes the container dispose anything added later, so
     * this instance runs no further requests once detached.
     */
    override fun detachView() {
        super.detachView()
        compositeDisposable.dispose()
    }


    /**
     * Both arguments default to empty strings and are only carried through to
     * onClientTokenCreated; they are not sent with the token request.
     */
    fun fetchClientToken(amount: String = "", subscriptionId: String = "") {
        Log.e(TAG, "fetching client token")
        val observable = ServiceGenerator.createService(ApiService::class.java).getBrainTreeClientToken(CaldeVikApplication.getInstance().authToken)


        compositeDisposable.add(observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<Response<BraintreeClientToken>>() {

                    override fun onNext(t: Response<BraintreeClientToken>) {
                        // Retrofit delivers non-2xx replies here rather than in onError, so both
                        // paths must report the failure.
                        if (!t.isSuccessful) {
                            mvpView?.onError(R.string.failed_to_fetch_token)
                            return
                        }
                        // A successful reply with no body ends silently, with neither callback.
                        t.body()?.let { mvpView?.onClientTokenCreated(it, amount, subscriptionId) }

                    }

                    override fun onError(e: Throwable) {
                        mvpView?.onError(R.string.failed_to_fetch_token)
                    }

                    override fun onComplete() {}
                }))

    }

    fun sendPaymentNonce(amount: String, nonce: String, subscriptionId: String) {
        // The service call takes amount, subscription id, then nonce, which differs from this
        // method's parameter order.
        val brainTreeClientToken = ServiceGenerator.createService(ApiService::class.java).sendPaymentNonce(CaldeVikApplication.getInstance().authToken, amount, subscriptionId, nonce)
        compositeDisposable.add(brainTreeClientToken
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<Response<ResponseBody>>() {

                    override fun onNext(t: Response<ResponseBody>) {
                        if (!t.isSuccessful) {
                            mvpView?.onError(R.string.failed_payment)
                            return
                        }

                        val jsonObject: ResponseBody? = t.body()

                        if (jsonObject != null) mvpView?.onPaymentSuccess()

                    }

                    override fun onError(e: Throwable) {
                        mvpView?.onError(R.string.failed_payment)
                    }

                    override fun onComplete() {}
                }))
    }

}
