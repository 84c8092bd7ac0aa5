/*
 * Adds onLoadNews to MvpView for the news screen. The three overrides only forward to MvpView's
 * defaults.
 */
package com.caldevik.android.view.news

import com.caldevik.android.model.News
import com.caldevik.android.view.base.MvpView

interface NewsMvpView : MvpView {
    fun onLoadNews(news: List<News>)
    override fun onError(errorString: String) {
        super<MvpView>.onError(errorString)
    }

    override fun onRequestFinished() {
        super<MvpView>.onRequestFinished()
    }

    override fun onRequestStarted() {
        super<MvpView>.onRequestStarted()
    }
}
