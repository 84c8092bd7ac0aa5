/*
 * Sends a PayPal payment nonce to the server for settlement and reports the outcome to the
 * attached view. The request runs on the IO scheduler and its results come back on the main
 * thread. There, a successful response with a body calls onSettled, while a failed response or a
 * stream error calls onError with the settlement-failure string.
 */
package com.caldevik.android.view.settlement

import android.util.Log

import com.caldevik.android.CaldeVikApplication
import com.caldevik.android.R
import com.caldevik.android.service.ApiService
import com.caldevik.android.service.ServiceGenerator
import com.caldevik.android.view.base.BasePresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

import retrofit2.Response

open class SettlementPresenter : BasePresenter<SettlementMvpView>() {

    companion object {
        private const val TAG = "SettlementPresenter"
    }

    /**
     * Collects each settlement subscription so that detachView can dispose any that are still in
     * flight.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Disposing here means later results never reach a detached view.
     */
    override fun detachView() {
        super.detachView()
        compositeDisposable.dispose()
    }

    fun settlePayment(paymentNonce: String ) {


        // The app-wide auth token is sent along with the nonce.
        val observable = ServiceGenerator.createService(ApiService::class.java)
                .settlePayment(paymentNonce, CaldeVikApplication.instance.authToken)

        compositeDisposable.add(observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<Response<ResponseBody>>() {
                    override fun onNext(response: Response<ResponseBody>) {
                        if (!response.isSuccessful) {
                            Log.e(TAG, "onNext Failed $response")
                            mvpView?.onError(R.string.error_failed_settlement)
                            return
                        }

                        val body = response.body()

                        // A successful response without a body produces no callback.
                        body?.let {
                            mvpView?.onSettled()
                        }
                    }

                    override fun onError(e: Throwable) {
                        Log.e(TAG, "onError Failed $e")
                        mvpView?.onError(R.string.error_failed_settlement)
                    }

                    override fun onComplete() {

                    }
                }))
    }
}
