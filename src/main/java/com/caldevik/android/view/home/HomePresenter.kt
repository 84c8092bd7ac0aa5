/*
 * Loads the home feed from the REST service and hands it to the attached HomeMvpView. fetchFeeds
 * runs the request on the IO scheduler and delivers results on the main thread. It keeps each
 * subscription in a CompositeDisposable, which detachView disposes.
 */
package com.caldevik.android.view.home

import android.util.Log

import com.caldevik.android.CaldeVikApplication
import com.caldevik.android.R
import com.caldevik.android.model.HomeFeed
import com.caldevik.android.service.ApiService
import com.caldevik.android.service.ServiceGenerator
import com.caldevik.android.view.base.BasePresenter

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import retrofit2.Response

open class HomePresenter : BasePresenter<HomeMvpView>() {
    /**
     * A disposed CompositeDisposable also disposes anything added later, so a fetchFeeds call
     * after detachView is cancelled immediately.
     */
    private var compositeDisposable = CompositeDisposable()

    override fun detachView() {
        super.detachView()

        compositeDisposable.dispose()
    }

    fun fetchFeeds() {
        Log.e(TAG, "with token")

        // The auth token is read from the application object each time fetchFeeds runs.
        val observable: Observable<Response<List<HomeFeed>>> = ServiceGenerator.createService(ApiService::class.java).getFeeds(CaldeVikApplication.getInstance().authToken)
        compositeDisposable.add(
                observable.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(object : DisposableObserver<Response<List<HomeFeed>>>() {
                            override fun onComplete() {
                            }

                            // Network or parsing failures and unsuccessful HTTP statuses report
                            // the same message. The view is reached only through mvpView?, so
                            // nothing happens when none is set.
                            override fun onError(e: Throwable) {
                                mvpView?.onError(R.string.failed_to_fetch_news)
                            }

                            override fun onNext(response: Response<List<HomeFeed>>) {
                                if (!response.isSuccessful) {
                                    mvpView?.onError(R.string.failed_to_fetch_news)
                                    return
                                }

                                // A successful response with a null body calls no view method.
                                val homeFeeds = response.body()
                                if (homeFeeds != null) {
                                    mvpView?.onLoadFeeds(homeFeeds)
                                }
                            }
                        })
        )
    }

    companion object {

        private val TAG = "HomePresenter"
    }
}
