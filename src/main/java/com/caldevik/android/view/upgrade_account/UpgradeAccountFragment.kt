/*
 * Lists the subscription plans in the layout's subscription container and starts payment when one
 * is tapped. Once the view exists, the presenter is attached and asked for plans. Each returned
 * plan fills the child view at the same index, so the layout needs enough prebuilt children; a
 * plan beyond the last child gets a null view and is skipped. Tapping a filled child passes the
 * plan's price and id to showPayment and then shows the progress dialog.
 */
package com.caldevik.android.view.upgrade_account

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.caldevik.android.R
import com.caldevik.android.model.Subscription
import com.caldevik.android.view.base.BaseFragment
import org.jetbrains.anko.alert
import java.text.DecimalFormat

class UpgradeAccountFragment: BaseFragment(), SubscriptionMvpView {
    val subscriptionPresenter: SubscriptionPresenter
    val TAG = UpgradeAccountFragment::class.java.simpleName

    init {
        subscriptionPresenter = SubscriptionPresenter()
    }

    override fun onRequestRefresh() {

    }

    companion object {
        fun newInstance(): UpgradeAccountFragment {
            return UpgradeAccountFragment()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initBackButton(view)

        // Attaching here rather than in the constructor makes sure the view is there when
        // onLoadSubscription looks up the container.
        subscriptionPresenter.attachView(this)
        subscriptionPresenter.getSubscriptions()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?{
        return inflater.inflate(R.layout.fragment_upgrade_account, container, false)
    }

    override fun onLoadSubscription(subscriptions: List<Subscription>?) {
        // A null list leaves the prebuilt children as they are.
        subscriptions?.forEachIndexed { position, it ->
            var subscriptionLayout = view?.findViewById<LinearLayout>(R.id.subscription_container)
            setSubscriptionToItem(subscriptionLayout?.getChildAt(position), it)
        }
    }

    override fun onError(errorStringResource: Int) {
        dismissDialog()
        activity?.alert(getString(errorStringResource), getString(R.string.oops))?.show()
    }

    fun setSubscriptionToItem(view: View?, b: Subscription?){
        // Stays "0" when the price is null or not an integer, since Integer.valueOf throws and the
        // catch keeps the default; for example, "1500" formats to "1,500" and displays as
        // "P1,500".
        var price = "0"
        try {
            price = DecimalFormat("#,###,###").format(Integer.valueOf(b?.price))
        } catch (e: Exception) {
            Log.e(TAG, "failed to cast price on upgrade")
        }

        view?.findViewById<TextView>(R.id.txt_price)?.apply { text = "P$price"}
        view?.findViewById<TextView>(R.id.txt_period)?.apply { text = b?.duration}
        view?.findViewById<TextView>(R.id.txt_calls)?.apply { text = "${b?.no_of_calls} calls"}
        view?.findViewById<TextView>(R.id.txt_chat)?.apply { text = "${b?.no_of_chats} chat\nmessages"}
        view?.setOnClickListener {
            b?.let {
                // A plan without a price ignores taps, so no payment starts without an amount.
                if (b.price != null) {
                    showPayment(b.price.toString(), b.id.toString())
                    showDialog()
                }
            }
        }
    }
}
