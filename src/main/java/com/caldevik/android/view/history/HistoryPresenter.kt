/*
 * Fetches the user's activities from the API with the application's auth token and reports the
 * result to the attached view. The request runs on the IO scheduler and its result arrives on the
 * main thread. The subscription is held in a CompositeDisposable that detachView disposes. An
 * unsuccessful HTTP status and a thrown error both produce the failed_to_fetch_news message. A
 * successful empty list goes to onEmpty, and any other list goes to onLoadHistory.
 */
package com.caldevik.android.view.history

import android.util.Log
import com.caldevik.android.CaldeVikApplication
import com.caldevik.android.R
import com.caldevik.android.model.UserActivities
import com.caldevik.android.service.ApiService
import com.caldevik.android.service.ServiceGenerator
import com.caldevik.android.view.base.BasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

open class HistoryPresenter : BasePresenter<HistoryMvpView>() {

    private var compositeDisposable = CompositeDisposable()

     companion object {
        private const val TAG = "HistoryPresenter"
    }

    override fun detachView() {
        super.detachView()
        // Once disposed, the CompositeDisposable immediately disposes anything added later, so a
        // fetchActivities call after detach never delivers a result.
        compositeDisposable.dispose()
    }

    fun fetchActivities() {
        Log.e(TAG, "with token")
        // A new service instance is built on every fetch.
        val service = ServiceGenerator.createService(ApiService::class.java)
        val activitiesCall = service.getActivities(CaldeVikApplication.instance.authToken)

        compositeDisposable.add(
            activitiesCall.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<Response<List<UserActivities>>>() {
                    override fun onNext(response: Response<List<UserActivities>>) {
                        // Because the call emits Retrofit Responses, non-2xx statuses arrive here
                        // as values instead of through onError.
                        if (!response.isSuccessful) {
                            mvpView?.onError(R.string.failed_to_fetch_news)
                            return
                        }

                        // A successful response without a body stops here, and no view callback
                        // fires.
                        val userActivities = response.body() ?: return
                        when {
                            userActivities.isEmpty() -> mvpView?.onEmpty()
                            else -> mvpView?.onLoadHistory( userActivities)
                        }

                    }

                    // Nothing to do on completion, because onNext has already reported the single
                    // response.
                    override fun onComplete() {

                    }

                    override fun onError(e: Throwable) {
                        mvpView?.onError(R.string.failed_to_fetch_news)
                    }

                })
        )
    }
}
