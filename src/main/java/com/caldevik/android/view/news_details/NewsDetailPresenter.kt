/*
 * Fetches one news item by id on an IO thread and delivers it to the attached view on the main
 * thread. Each request's subscription is kept in a composite disposable that detachView disposes,
 * so a result that arrives after detach is dropped. A non-successful HTTP response and a stream
 * error both reach the view as the same failed_to_fetch_news message. A successful response with
 * an empty body produces no callback.
 */
package com.caldevik.android.view.news_details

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

class NewsDetailPresenter : BasePresenter<NewsDetailMvpView>() {

    private var compositeDisposable: CompositeDisposable = CompositeDisposable()

    override fun detachView() {
        super.detachView()
        // Once a CompositeDisposable is disposed, it disposes anything added later right away, so
        // this presenter instance cannot fetch again after detach.
        compositeDisposable.dispose()
    }

    fun fetchNewsById(newsId: String) {

        Log.e(TAG, "fetchNewsById")

        val observable = ServiceGenerator.createService(ApiService::class.java)
                .getNewsById(CaldeVikApplication.getInstance().authToken, newsId)
        compositeDisposable.add(observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<Response<News>>() {
                    override fun onComplete() {
                    }

                    override fun onNext(response: Response<News>) {
                        // Non-2xx responses arrive here as normal items rather than through
                        // onError, so they are mapped to the error message by hand.
                        if (!response.isSuccessful) {
                            mvpView?.onError(R.string.failed_to_fetch_news)
                            return
                        }
                        val news = response.body()
                        // A successful response whose body is null leaves the view without any
                        // callback.
                        if (news != null) {
                            mvpView?.onLoadNews(news)
                        }
                    }

                    override fun onError(e: Throwable) {
                        mvpView?.onError(R.string.failed_to_fetch_news)
                    }
                }))
    }

    companion object {
        private val TAG = "NewsDetailPresenter"
    }
}
