/*
 * Loads the news list for an attached NewsMvpView. fetchNews sends the request with the
 * application's auth token, runs it on the IO scheduler and delivers the result on the main
 * thread. A successful non-empty body goes to onLoadNews, and any failure goes to onError with the
 * failed-to-fetch resource. All subscriptions share one CompositeDisposable made in init, which
 * detachView disposes to drop pending results.
 */
package com.caldevik.android.view.news

import android.util.Log

import com.caldevik.android.CaldeVikApplication
import com.caldevik.android.R
import com.caldevik.android.model.News
import com.caldevik.android.service.ApiService
import com.caldevik.android.service.ServiceGenerator
import com.caldevik.android.view.base.BasePresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import retrofit2.Response

open class NewsPresenter : BasePresenter<NewsMvpView>() {
    private val compositeDisposable: CompositeDisposable

    override fun detachView() {
        super.detachView()
        // A disposed CompositeDisposable disposes anything added later, so this presenter cannot
        // deliver results after detaching; a new view needs a new presenter.
        compositeDisposable.dispose()
    }

    fun fetchNews() {
        checkViewAttached()
        Log.e(TAG, "fetchNews")
        val request = ServiceGenerator.createService(ApiService::class.java).getNews(CaldeVikApplication.instance.authToken)
        compositeDisposable.add(request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<Response<List<News>>>() {
                    override fun onNext(listResponse: Response<List<News>>) {
                        if (listResponse.isSuccessful) {
                            val news = listResponse.body()
                            // A successful response with a null body produces no callback at all.
                            if (news != null && checkifViewAttached()) {
                                mvpView?.onLoadNews(news)
                            }
                        } else {
                            // Covers non-2xx HTTP statuses, for example a 401 or 500; the view
                            // gets the same resource as for a network failure.
                            if (checkifViewAttached()) {
                                mvpView?.onError(R.string.failed_to_fetch_news)
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        // Transport or parsing failures arrive here instead of in onNext.
                        mvpView?.onError(R.string.failed_to_fetch_news)
                    }

                    override fun onComplete() {

                    }
                }))

    }

    companion object {
        private val TAG = "NewsPresenter"
    }

    init {
        this.compositeDisposable = CompositeDisposable()
    }
}
