/*
 * Shows the news list, loaded by a NewsPresenter, in a swipe-to-refresh RecyclerView with a header
 * row. The presenter is created and starts its first fetch in onCreateView, and is detached in
 * onDestroyView. Reloads come from the swipe gesture (onRefresh) and from the periodic
 * onPoolRefresh callback, which runs between onStart and onStop. Each result replaces the
 * adapter's contents, and tapping a news row opens its details as a child fragment.
 */
package com.caldevik.android.view.news

import android.content.Context
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.caldevik.android.R
import com.caldevik.android.model.News
import com.caldevik.android.util.RecyclerItemClickListener
import com.caldevik.android.view.news_details.NewsDetailsFragment
import com.caldevik.android.view.pooling.PoolingFragment
import com.caldevik.android.view.widget.RecyclerViewMargin

class NewsListFragment : PoolingFragment(), RecyclerItemClickListener.OnItemClickListener, NewsMvpView {

    lateinit var newsPresenter: NewsPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_news, container, false)
        newsPresenter = NewsPresenter()
        newsPresenter.attachView(this)
        // The result is delivered on the main thread, so it cannot arrive before this method
        // returns and the view and adapter are set up.
        newsPresenter.fetchNews()

        return rootView
    }

    /**
     * detachView disposes pending requests, so no result reaches the destroyed view; onCreateView
     * builds a new presenter for the next one.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        newsPresenter.detachView()
    }

    override fun onError(errorStringResource: Int) {
        // Only stops the refresh spinner; no message is shown, and the list keeps its previous
        // rows.
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setRefreshing(false)
    }

    override fun onError(errorString: String) {
        super<PoolingFragment>.onError(errorString)
    }

    override fun onRequestStarted() {
        super<PoolingFragment>.onRequestStarted()
    }

    override fun onRequestFinished() {
        super<PoolingFragment>.onRequestFinished()
    }

    override fun onItemClick(view: View, position: Int) {
        // The list holds its header row too, which is no News.
        val news = adapter.getItemByPosition(position) as? News ?: return
        addChildFragment(NewsDetailsFragment.newInstance(news))
    }

    override fun onLoadNews(news: List<News>) {
        // If the layout is not found, neither the spinner nor the list changes.
        val swipeRefreshLayout: SwipeRefreshLayout? = view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false)
            // Clearing first makes each load a full replacement rather than an append, so repeated
            // refreshes do not duplicate rows.
            adapter.clear()
            adapter.addAll(news)
            adapter.notifyDataSetChanged()
        }
    }

    override fun onLongItemClick(view: View?, position: Int) {

    }

    override fun onStop() {
        super.onStop()
        // Paired with startPooling in onStart, so periodic fetches run only while the fragment is
        // started.
        stopPooling()
    }

    /**
     * Called for this fragment because onStart registers it with startPooling(this); it fetches
     * the same way a swipe does.
     */
    override fun onPoolRefresh() {
        newsPresenter.fetchNews()
        Log.e("NewsListFragment", "onPoolRefresh")
    }

    override fun onRefresh() {
        // The spinner shown by the swipe is cleared when the presenter answers, through onLoadNews
        // or onError.
        newsPresenter.fetchNews()

    }

    override fun onRequestRefresh() {

    }

    override fun onStart() {
        super.onStart()
        startPooling(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this)
        val spaceDecoration = RecyclerViewMargin(8, 0)
        view!!.findViewById<RecyclerView>(R.id.recyleview_news).addItemDecoration(spaceDecoration)
        // adapter and mLayoutManager come from PoolingFragment; this fragment only wires them to
        // its RecyclerView.
        view!!.findViewById<RecyclerView>(R.id.recyleview_news).setLayoutManager(mLayoutManager)
        view!!.findViewById<RecyclerView>(R.id.recyleview_news).setAdapter(adapter)
        // Header layout variant; the second parameter keeps its default value
        adapter.addHeader(getString(R.string.latest_new), headerType = "header_small")
        adapter.notifyDataSetChanged()
        // Taps on rows are routed to onItemClick and onLongItemClick of this fragment.
        view.findViewById<RecyclerView>(R.id.recyleview_news).addOnItemTouchListener(RecyclerItemClickListener(activity as Context, view.findViewById<RecyclerView>(R.id.recyleview_news), this))
        initBackButton(view)
    }

    companion object {
        fun newInstance(): NewsListFragment {
            return NewsListFragment()
        }
    }
}
