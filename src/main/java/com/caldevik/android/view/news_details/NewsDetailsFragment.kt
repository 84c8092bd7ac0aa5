/*
 * Shows one news item's date, title, body as plain text, and first image. The fragment is built
 * either from a parcelled News, which is drawn at once and then refreshed by its id, or from an id
 * alone, which is fetched. The presenter is attached when the view is inflated and fetches in
 * onViewCreated. It calls back onLoadNews, which redraws through initView, and it is detached only
 * in onDestroy.
 */
package com.caldevik.android.view.news_details

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.caldevik.android.R
import com.caldevik.android.model.News
import com.caldevik.android.view.base.BaseFragment

class NewsDetailsFragment : BaseFragment(), NewsDetailMvpView {

    private var news: News? = null

    private var newsId: String? = null

    val newsDetailsPresenter: NewsDetailPresenter = NewsDetailPresenter()

    private fun initView(news: News?) {
        // A fetch result arriving after the view is destroyed is dropped, so the view!! calls below
        // find a view.
        if (!isDetached && view != null) {
            view!!.findViewById<TextView>(R.id.txt_news_date).text = news?.date
            view!!.findViewById<TextView>(R.id.txt_news_title).text = news?.title
            val content = news?.content
            // The HTML is parsed and flattened to plain text, so markup is lost. The flag overload
            // exists only from API 24 (N), and a null content gives an empty body.
            val body = if (content != null) (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(content)).toString() else ""
            view!!.findViewById<TextView>(R.id.txt_news_content).text = body

            // Only the first article image is loaded. It is center-cropped, with a grey
            // placeholder shown while it loads.
            if (news?.article_image != null && !news.article_image.isEmpty()) {

                val requestOptions = RequestOptions()
                requestOptions.centerCrop()
                requestOptions.placeholder(R.drawable.rect_grey_bg)

                Glide.with(this@NewsDetailsFragment)
                        .applyDefaultRequestOptions(requestOptions)
                        .load(news.article_image.first().path)
                        .into(view!!.findViewById<ImageView>(R.id.img_news))
            }

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_news_details, container, false)

        initBackButton(view)
        newsDetailsPresenter.attachView(this)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.let {
            newsId = it.getString(EXTRA_NEWS_ID)
            news = it.getParcelable(EXTRA_NEWS)

            news?.let {
                initView(it)
                // The parcelled item's id replaces any id argument, so a passed-in item is fetched
                // again by its own id and redrawn when the response arrives.
                newsId = it.id.toString()
            }


            newsId?.let {
                newsDetailsPresenter.fetchNewsById(it)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        newsDetailsPresenter.detachView()
    }

    /**
     * Fetch failures reported by the presenter are ignored here, so the screen keeps whatever it
     * last drew.
     */
    override fun onError(errorStringResource: Int) {}

    override fun onError(errorString: String) {
        super<NewsDetailMvpView>.onError(errorString)
    }

    override fun onRequestRefresh() {

    }

    override fun onRequestStarted() {
        super<NewsDetailMvpView>.onRequestStarted()

    }

    override fun onRequestFinished() {
        super<NewsDetailMvpView>.onRequestFinished()
    }

    override fun onLoadNews(news: News) {
        this.initView(news)
    }

    companion object {

        private const val EXTRA_NEWS = "extra_news"

        private const val EXTRA_NEWS_ID = "extra_news_id"

        /**
         * Both factories put their input in arguments, which survive fragment recreation.
         * onViewCreated reads them back from there.
         */
        fun newInstance(news: News): NewsDetailsFragment = NewsDetailsFragment().apply {
            arguments = Bundle().apply { putParcelable(EXTRA_NEWS, news) }
        }

        fun newInstance(newsId: String): NewsDetailsFragment = NewsDetailsFragment().apply {
            arguments = Bundle().apply { putString(EXTRA_NEWS_ID, newsId) }
        }
    }
}
