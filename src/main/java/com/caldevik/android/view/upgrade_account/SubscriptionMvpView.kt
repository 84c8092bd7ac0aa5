/*
 * Contract for receiving the possibly null subscription list from SubscriptionPresenter.
 */
package com.caldevik.android.view.upgrade_account

import com.caldevik.android.model.Subscription
import com.caldevik.android.view.base.MvpView

interface SubscriptionMvpView : MvpView {
    fun onLoadSubscription(subscriptions: List<Subscription>?)
}
