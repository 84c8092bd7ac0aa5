/*
 * Contract through which the news-detail presenter hands a loaded news item to its view.
 */
package com.caldevik.android.view.news_details

import com.caldevik.android.model.News
import com.caldevik.android.view.base.MvpView

interface NewsDetailMvpView : MvpView {

    fun onLoadNews(news: News)

}
