/*
 * Loads one user activity from the API and reports the outcome to an attached
 * HistoryDetailsMvpView. fetchActivity builds a request from the activity id and the application's
 * auth token, runs it on the IO scheduler and delivers results on the main thread. Each
 * subscription is added to a shared CompositeDisposable, which detachView disposes, so a pending
 * request stops delivering once the view detaches.
 */
package com.caldevik.android.view.history_details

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

open class HistoryDetailsPresenter : BasePresenter<HistoryDetailsMvpView>() {

    private var compositeDisposable = CompositeDisposable()

    override fun detachView() {
        super.detachView()
        compositeDisposable.dispose()
    }

    /**
     * Fetches the user activity
     * @param activity_id The activity which needs to be fetched
     */
    fun fetchActivity(activity_id: Int){
        Log.e(TAG,"fetching activity $activity_id")
        var activityObservable = ServiceGenerator.createService(ApiService::class.java)
                .getActivity(activity_id.toString(),CaldeVikApplication.instance.authToken)
        // Retrofit wraps the body in Response, so HTTP error codes arrive in onNext, while network
        // or parsing failures arrive in onError.
        compositeDisposable.add( activityObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith( object : DisposableObserver<Response<UserActivities>>(){
                    override fun onComplete() {
                    }

                    override fun onError(e: Throwable) {
                        mvpView?.onError(R.string.failed_to_fetch_news)
                    }

                    override fun onNext(response: Response<UserActivities>) {
                        // isSuccessful covers codes 200 to 299; a 404, for example, reports the
                        // error string instead of content.
                        if(!response.isSuccessful){
                            mvpView?.onError(R.string.failed_to_fetch_news)
                            return
                        }
                        // A successful response with an empty body produces no callback at all.
                        response.body()?.let {
                            mvpView?.onLoadActivity(it)
                        }
                    }

                }) )
    }

    companion object {
        private const val TAG: String = "HistoryDetailsPresenter"
    }
}
