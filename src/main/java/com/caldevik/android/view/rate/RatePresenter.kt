/*
 * Sends a consultation rating to the API and reports the outcome to the attached RateMvpView.
 * rateConsultation runs the request on the IO scheduler and handles the result on the main thread.
 * Each subscription is kept in compositeDisposable, so detachView cancels a request still in
 * flight. View callbacks go through the nullable mvpView and are skipped when it is null.
 */
package com.caldevik.android.view.rate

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

class RatePresenter : BasePresenter<RateMvpView>() {

    /**
     * Once this is disposed in detachView, RxJava disposes anything added later straight away, so
     * a detached presenter can't start a new rating.
     */
    private val compositeDisposable = CompositeDisposable()

    override fun detachView() {
        super.detachView()
        compositeDisposable.dispose()
    }

    fun rateConsultation(task_id: String, rating: Int, comment: String) {

        val service = ServiceGenerator.createService(ApiService::class.java)

        // The auth token is read from the application instance each time a rating is sent.
        val apiCall = service.rateConsultation(task_id, rating, comment, CaldeVikApplication.getInstance().authToken)

        compositeDisposable.add(apiCall
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<Response<ResponseBody>>() {
                    // Network or conversion failures get the same failure message as an
                    // unsuccessful HTTP status.
                    override fun onError(e: Throwable) {
                        mvpView?.onError(R.string.failed_to_rate)
                    }

                    override fun onComplete() {

                    }

                    override fun onNext(response: Response<ResponseBody>) {

                        // With Response<ResponseBody>, a non-2xx status arrives here in onNext
                        // rather than in onError. It therefore has to be checked explicitly, for
                        // example a 401 ends in onError(R.string.failed_to_rate).
                        if (!response.isSuccessful()) {
                            mvpView?.onError(R.string.failed_to_rate)
                            return
                        }
                        Log.e(TAG, "${response.body()}")
                        mvpView?.onRateCompleted()
                    }

                }))


    }

    companion object {
        private val TAG = RatePresenter::class.java.simpleName
    }
}
