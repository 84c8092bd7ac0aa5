/*
 * Shows the home screen as a pull-to-refresh list whose first row is the stored user, followed by
 * feed items loaded by HomePresenter. onViewCreated sets up the list, attaches both presenters to
 * this fragment and starts the first feed and call/chat-count requests. The presenters answer
 * through onLoadFeeds, onChatAndCallAvailability and onError. Taps open detail screens as child
 * fragments or switch the pager page. onDestroy detaches both presenters.
 */
package com.caldevik.android.view.home

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.caldevik.android.R
import com.caldevik.android.model.ChatAndCallAvailability
import com.caldevik.android.model.HomeFeed
import com.caldevik.android.model.User
import com.caldevik.android.model.UserActivities
import com.caldevik.android.util.Constants
import com.caldevik.android.util.RecyclerUtil
import com.caldevik.android.view.base.BaseFragment
import com.caldevik.android.view.chat_call_availability.ChatAndCallAvailabilityView
import com.caldevik.android.view.chat_call_availability.ChatAndCallAvailabityPresenter
import com.caldevik.android.view.history_details.HistoryFragmentDetails
import com.caldevik.android.view.news.NewsListFragment
import com.caldevik.android.view.news_details.NewsDetailsFragment
import com.caldevik.android.view.prescription_details.PrescriptionDetailsFragment
import com.caldevik.android.view.widget.RecyclerViewMargin

import kotlinx.android.synthetic.main.fragment_home.*

class HomeFragment : BaseFragment(), HomeMvpView, ChatAndCallAvailabilityView, RecyclerUtil.ObjectClickListener, SwipeRefreshLayout.OnRefreshListener {

    // Both presenters live as long as the fragment; they are attached in onViewCreated and
    // detached in onDestroy.
    private val homePresenter: HomePresenter = HomePresenter()
    private val chatAndCallAvailabilityPresenter: ChatAndCallAvailabityPresenter = ChatAndCallAvailabityPresenter()

    fun fetchData() {
        homePresenter.fetchFeeds()
    }

    // Copies the new call minutes, chat count and subscription type into the stored user, saves it
    // and redraws row 0. Row 0 holds the user because onViewCreated and onLoadFeeds both add it
    // first. With no stored user nothing changes, since row 0 would then be a feed item.
    override fun onChatAndCallAvailability(chatAndCallAvailability: ChatAndCallAvailability) {
        val existingUser = getUser()
        if (existingUser != null) {
            existingUser.numOfCalls = chatAndCallAvailability.noOfCallsInMinutes.toString()
            existingUser.numOfChat = chatAndCallAvailability.noOfChats.toString()
            existingUser.get_subscription_type = chatAndCallAvailability.getSubscriptionType
            saveUser(existingUser)
            adapter.setData(0, existingUser)
            adapter.notifyItemChanged(0)
        }
    }

    override fun onCheckChanged(`object`: Any, checked: Boolean) {

    }

    // Only stops the refresh spinner; the message resource is not shown here.
    override fun onError(errorStringResource: Int) {
        swipeRefreshLayout.isRefreshing = false;
    }

    // The explicit super<...> call picks which supertype's default body runs; this override and
    // the similar ones below add nothing beyond that.
    override fun onError(errorString: String) {
        super<HomeMvpView>.onError(errorString)
    }

    // Chooses a child screen from the tapped item's type. Each branch either assigns fragment or
    // returns, which keeps the uninitialized val definitely assigned for the single
    // addChildFragment at the end.
    override fun onItemClick(`object`: Any, view: View) {

        val fragment: BaseFragment

        when (`object`) {
            is HomeFeed -> {
                val feed: HomeFeed = `object`
                // A feed with news opens its details at once, then execution continues to the
                // medication check below.
                feed.news?.let {
                    addChildFragment(NewsDetailsFragment.newInstance(it))
                }

                // A feed without a medication stops here and opens nothing beyond any news details
                // above.
                val medication = feed.medication ?: return
                fragment = PrescriptionDetailsFragment.newInstance(medication.id.toString())

            }

            is UserActivities -> {
                val detail = `object`
                // Only "chat" and "call" activities open a history detail screen; any other type
                // does nothing.
                when (detail.type) {
                    "chat", "call" -> fragment = HistoryFragmentDetails.newInstance(detail)
                    else -> return
                }
            }

            is User -> {
                // Tapping the user row switches pages instead of opening a child fragment.
                showPage(Constants.USER_PAGER_PAGE)
                return
            }

            else -> return
        }

        addChildFragment(fragment)
    }

    // Rebuilds the list. Clearing drops the old user row and feeds, and the stored user is
    // re-added first so it stays at position 0 for onChatAndCallAvailability. All feeds then
    // follow, and the whole list is redrawn.
    override fun onLoadFeeds(homeFeeds: List<HomeFeed>) {
        adapter.clear()
        val user = getUser()
        if (user != null) {
            adapter.addData(user)
        }
        swipeRefreshLayout.isRefreshing = false;
        adapter.addAll(homeFeeds)
        adapter.notifyDataSetChanged()
    }

    // Pull-to-refresh reloads both the feed and the call/chat counts; onRequestRefresh below does
    // the same.
    override fun onRefresh() {
        fetchData()
        chatAndCallAvailabilityPresenter.getNumOfCallsAndChat()
    }

    override fun onRequestFinished() {
        super<HomeMvpView>.onRequestFinished()
    }

    override fun onRequestRefresh() {
        fetchData()
        chatAndCallAvailabilityPresenter.getNumOfCallsAndChat()
    }

    override fun onRequestStarted() {
        super<HomeMvpView>.onRequestStarted()
    }

    override fun onTapSeeAll() {
        addChildFragment(NewsListFragment.newInstance())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    // HomePresenter disposes its subscriptions when detached, so no feed result reaches this
    // fragment after it is destroyed.
    override fun onDestroy() {
        super.onDestroy()
        homePresenter.detachView()
        chatAndCallAvailabilityPresenter.detachView()
    }

    override fun onItemClick(`object`: Any, i: Int) {
        super<RecyclerUtil.ObjectClickListener>.onItemClick(`object`, i)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter is set before the user row is added. The presenters are attached before the
        // first requests are made, and the swipe listener is registered before the initial fetch.
        recycleview_home.setHasFixedSize(true)
        recycleview_home.addItemDecoration(RecyclerViewMargin(8, 0))

        recycleview_home.layoutManager = mLayoutManager
        recycleview_home.adapter = adapter

        val user = getUser()
        if (user != null) {
            adapter.addData(user)
        }

        homePresenter.attachView(this)
        chatAndCallAvailabilityPresenter.attachView(this)
        chatAndCallAvailabilityPresenter.getNumOfCallsAndChat()

        adapter.setOnItemTagClickListener(this)

        swipeRefreshLayout.setOnRefreshListener(this)

        fetchData()
    }

    private val TAG = HomeFragment::class.java.simpleName
}
