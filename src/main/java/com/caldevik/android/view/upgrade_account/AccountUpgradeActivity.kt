/*
 * Runs the PayPal upgrade flow for a plan picked in the hosted UpgradeAccountFragment. The plan
 * arrives in showPayment, which stores amount and subscriptionId and asks the presenter for a
 * Braintree client token. When the token arrives, onClientTokenCreated builds a BraintreeFragment
 * with it and requests a one-time PayPal payment. Braintree then answers through
 * onPaymentMethodNonceCreated, onCancel or onError. A nonce is sent back to the presenter with the
 * stored amount and id, and onPaymentSuccess closes the screen after the user confirms. The stored
 * fields must be set by showPayment before the token arrives, since the request and the nonce
 * upload read them.
 */
package com.caldevik.android.view.upgrade_account

import android.os.Bundle
import com.braintreepayments.api.BraintreeFragment
import com.braintreepayments.api.PayPal
import com.braintreepayments.api.exceptions.ErrorWithResponse
import com.braintreepayments.api.exceptions.InvalidArgumentException
import com.braintreepayments.api.interfaces.BraintreeCancelListener
import com.braintreepayments.api.interfaces.BraintreeErrorListener
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener
import com.braintreepayments.api.models.PayPalRequest
import com.braintreepayments.api.models.PaymentMethodNonce
import com.caldevik.android.R
import com.caldevik.android.communicator.OnBannerSelectedListener
import com.caldevik.android.model.BraintreeClientToken
import com.caldevik.android.view.base.BaseActivity
import com.caldevik.android.view.mainview.FragmentInteractionListener
import com.caldevik.android.view.paypal_payment.PaypalPaymentMvpView
import com.caldevik.android.view.paypal_payment.PaypalPaymentPresenter
import org.jetbrains.anko.alert

class AccountUpgradeActivity : BaseActivity(),
        BraintreeCancelListener,
        BraintreeErrorListener, PaymentMethodNonceCreatedListener, OnBannerSelectedListener,
        FragmentInteractionListener, PaypalPaymentMvpView {
    /**
     * Stays null until a client token has been turned into a fragment; the PayPal request is made
     * only after it is assigned.
     */
    private var braintreeFragment: BraintreeFragment? = null
    private val TAG = AccountUpgradeActivity::class.java.simpleName

    /**
     * Both defaults are replaced in showPayment before any token is fetched.
     */
    private var amount: String = "0"
    private var subscriptionId: String = "0"
    private var paypalPresenter: PaypalPaymentPresenter = PaypalPaymentPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_default)
        // Attached before the upgrade fragment is added, so a plan tap can already reach the
        // presenter.
        paypalPresenter.attachView(this)
        addUpgradeFragment()
    }

    private fun addUpgradeFragment() {
        supportFragmentManager.beginTransaction()
                .replace(R.id.child_fragments_container, UpgradeAccountFragment.newInstance())
                .commit()
    }

    /**
     * Closes the progress dialog that was opened when a plan was picked, and says so.
     */
    override fun onCancel(requestCode: Int) {
        dismissDialog()
        showAlert(R.string.oops, getString(R.string.payment_cancelled))
    }

    /**
     * Closes the progress dialog. A creditCard expirationMonth error is shown by its own message;
     * any other error by the error's message.
     */
    override fun onError(error: Exception?) {
        dismissDialog()
        if (error is ErrorWithResponse) {
            // A response error is searched for a creditCard field error and then its
            // expirationMonth entry; if either lookup is null, the code falls through to the
            // generic message.
            val fieldError = error.errorFor("creditCard")
            if (fieldError != null) {
                fieldError.errorFor("expirationMonth")?.let {
                    showAlert(R.string.oops, it.message)
                    return
                }
            }
        }
        // A null error or null message falls back to the failed-payment string.
        showAlert(R.string.oops, error?.message ?: getString(R.string.failed_payment))
    }

    override fun showDialog() {
        showProgressDialog()
    }

    override fun dismissDialog() {
        dismissProgressDialog()
    }

    override fun showPage(page: Int) {}

    override fun onBannerBackButtonPressed() {
        finish()
    }

    override fun showPayment(amount: String, subscriptionId: String) {
        this.amount = amount
        this.subscriptionId = subscriptionId
        paypalPresenter.fetchClientToken(amount, subscriptionId)
    }

    private fun setupBraintreeAndStartExpressCheckout(clientToken: BraintreeClientToken) {
        try {
            // A malformed token makes newInstance throw InvalidArgumentException, handled below by
            // closing the dialog and showing the message.
            braintreeFragment = BraintreeFragment.newInstance(this, clientToken.clientToken)
            // Registers this activity so the cancel, error and nonce callbacks it implements are
            // delivered to it.
            braintreeFragment?.addListener(this)
            showPaypalPayment()
        } catch (e: InvalidArgumentException) {
            dismissDialog()
            showAlert(R.string.oops, e.message)
        }
    }

    private fun showPaypalPayment() {
        // The stored amount string is passed as is, with the currency set to PHP and the intent
        // set to authorize.
        val request = PayPalRequest(this.amount)
                .currencyCode("PHP")
                .intent("authorize")
        PayPal.requestOneTimePayment(braintreeFragment, request)
    }

    override fun onPaymentMethodNonceCreated(paymentMethodNonce: PaymentMethodNonce?) {
        val nonce = paymentMethodNonce?.nonce

        // A null nonce sends nothing to the presenter.
        if (nonce != null) {
            paypalPresenter.sendPaymentNonce(this.amount, nonce, this.subscriptionId)
        }
    }

    override fun onPaymentSuccess() {
        // The only button closes the activity, so the screen stays open until the user confirms.
        alert("Payment settled", "Success") {
            positiveButton(android.R.string.yes) {
                finish()
            }
        }.show()
    }

    /*
    * MVP PART
    * */
    override fun onClientTokenCreated(braintreeClientToken: BraintreeClientToken, amount: String?, subscriptionId: String) {
        // The amount and subscriptionId parameters are not read; the request uses the fields
        // stored by showPayment.
        setupBraintreeAndStartExpressCheckout(braintreeClientToken)
    }

    override fun onError(errorStringResource: Int) {
        dismissDialog()
        showAlert(R.string.oops, errorStringResource)
    }
}
