/*
 * Shows the user's activity history in a swipe-to-refresh list, driven by a HistoryPresenter that
 * is attached in onCreateView and detached in onDestroy. A fetch starts in onViewCreated, on a
 * swipe and on onRequestRefresh. The presenter answers through onLoadHistory, onEmpty or onError,
 * and each of these turns off the refresh spinner. Loaded activities replace the adapter's
 * contents under a header, and tapping an activity opens its details as a child fragment.
 */
package com.caldevik.android.view.history

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.caldevik.android.R
import com.caldevik.android.model.UserActivities
import com.caldevik.android.util.RecyclerItemClickListener
import com.caldevik.android.util.requireView
import com.caldevik.android.view.base.BaseFragment
import com.caldevik.android.view.history_details.HistoryFragmentDetails
import com.caldevik.android.view.widget.RecyclerViewMargin

class HistoryListFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener,
    RecyclerItemClickListener.OnItemClickListener, HistoryMvpView {

    /**
     * Created with the fragment and kept for its whole life, so later fetches reuse the same
     * presenter and its subscriptions.
     */
    private val historyPresenter = HistoryPresenter()

    var TAG = HistoryListFragment::class.java.simpleName

    fun fetchHistory() {
        historyPresenter.fetchActivities()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_history, container, false)
        val recyclerView =view?.findViewById<RecyclerView>(R.id.recyleview_history)
        recyclerView?.setHasFixedSize(true)

        recyclerView?.addItemDecoration(RecyclerViewMargin(8, 0))
        recyclerView?.setLayoutManager(mLayoutManager)
        recyclerView?.setAdapter(adapter)
        // Attaching here, before the view is returned, means the presenter already has a view when
        // onViewCreated starts the first fetch.
        historyPresenter.attachView(this)

        recyclerView?.addOnItemTouchListener(
            RecyclerItemClickListener(context,
                recyclerView, this))
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        historyPresenter.detachView()
    }

    override fun onEmpty() {
        val swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.isRefreshing = false
        // The empty view replaces the list with the history placeholder icon and text until
        // onLoadHistory hides it again.
        showEmptyView(requireView(), R.drawable.ic_history_empty, R.string.empty_history)
    }

    override fun onError(errorStringResource: Int) {
        val swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // Only the spinner is stopped: whatever list or empty view was showing stays, and the
        // string resource is not displayed.
        swipeRefreshLayout.isRefreshing = false
    }

    override fun onError(errorString: String) {
        // The qualified super call runs the implementation inherited through HistoryMvpView.
        super<HistoryMvpView>.onError(errorString)
    }

    override fun onItemClick(view: View, position: Int) {
        val item = adapter.getItemByPosition(position)
        Log.e(TAG, item.toString())
        // Rows that are not UserActivities, such as the header added in onLoadHistory, fall
        // through and do nothing when tapped.
        when (item) {
            is UserActivities ->  {
                    addChildFragment(HistoryFragmentDetails.newInstance(item))
                }
            }
    }

    override fun onLoadHistory(userActivities: List<UserActivities>) {
        val swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.isRefreshing = false
        hideEmptyView(requireView())
        // The header is added, the list is cleared and the new activities are appended, so a
        // reload replaces the old rows rather than adding to them.
        adapter.addHeader(resources.getString(R.string.history), headerType = "header_default")
        adapter.clear()
        adapter.addAll(userActivities)
        // A full notify is used because the whole data set was swapped in one go.
        adapter.notifyDataSetChanged()
    }

    override fun onLongItemClick(view: View?, position: Int) {}

    override fun onRefresh() {
        fetchHistory()
    }

    override fun onRequestFinished() {
        // Delegates to HistoryMvpView's default, in the same way as onRequestStarted.
        super<HistoryMvpView>.onRequestFinished()
    }

    override fun onRequestRefresh() {
        fetchHistory()
    }

    override fun onRequestStarted() {
        super<HistoryMvpView>.onRequestStarted()
    }

    override fun onStart() {
        super.onStart()
        Log.e(TAG, "onStart")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The first load runs after the view exists, because the result callbacks look up the
        // swipe layout through requireView.
        fetchHistory()
        val swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener(this)
    }

    companion object {
        fun newInstance(): HistoryListFragment {
            return HistoryListFragment()
        }
    }
}
