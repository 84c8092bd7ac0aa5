/*
 * Callbacks a PayPal payment screen implements: it receives the fetched Braintree client token
 * with the amount and subscription id passed through, and an optional payment-success notice.
 */
package com.caldevik.android.view.paypal_payment

import com.caldevik.android.model.BraintreeClientToken
import com.caldevik.android.view.base.MvpView

interface PaypalPaymentMvpView : MvpView {
    fun onClientTokenCreated(braintreeClientToken: BraintreeClientToken, amount: String?, subscriptionId: String)

    fun onPaymentSuccess() {}

    override fun onError(errorString: String) {
        super.onError(errorString)
    }

    override fun onRequestFinished() {
        super.onRequestFinished()
    }

    override fun onRequestStarted() {
        super.onRequestStarted()
    }
}
