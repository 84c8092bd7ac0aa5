/*
 * Shows what the user owes for calls and chats, lets them pay it through PayPal, and then settles
 * the payment with the server. The availability data arrives either as an intent extra or from
 * ChatAndCallAvailabityPresenter. loadChatAndCallAvailability then either shows a no-amount
 * message or reveals the settlement panel and its pay button. Pressing pay asks
 * PaypalPaymentPresenter for a Braintree client token, and onClientTokenCreated builds a
 * BraintreeFragment with this activity as listener and starts a one-time PayPal payment. The
 * resulting nonce goes to SettlementPresenter, whose outcome comes back through onSettled or one
 * of the onError handlers, and these handlers dismiss the progress dialog.
 */
package com.caldevik.android.view.settlement

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.braintreepayments.api.BraintreeFragment
import com.braintreepayments.api.PayPal
import com.braintreepayments.api.exceptions.InvalidArgumentException
import com.braintreepayments.api.interfaces.BraintreeCancelListener
import com.braintreepayments.api.interfaces.BraintreeErrorListener
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener
import com.braintreepayments.api.models.PayPalRequest
import com.braintreepayments.api.models.PaymentMethodNonce
import com.caldevik.android.R
import com.caldevik.android.communicator.OnBannerSelectedListener
import com.caldevik.android.model.BraintreeClientToken
import com.caldevik.android.model.ChatAndCallAvailability
import com.caldevik.android.view.base.BaseActivity
import com.caldevik.android.view.chat_call_availability.ChatAndCallAvailabilityView
import com.caldevik.android.view.chat_call_availability.ChatAndCallAvailabityPresenter
import com.caldevik.android.view.paypal_payment.PaypalPaymentMvpView
import com.caldevik.android.view.paypal_payment.PaypalPaymentPresenter

import org.jetbrains.anko.alert

class SettlementActivity : BaseActivity(), BraintreeCancelListener, BraintreeErrorListener,
        PaymentMethodNonceCreatedListener, OnBannerSelectedListener, ChatAndCallAvailabilityView, PaypalPaymentMvpView,
        SettlementMvpView {

    companion object {
        /**
         * Availability is put as an extra only when it is non-null; without the extra, onCreate
         * requests it from the presenter instead.
         */
        fun newIntent(context: Context?, chatAndCallAvailability: ChatAndCallAvailability?): Intent {
            val intent = Intent(context, SettlementActivity::class.java)
            chatAndCallAvailability?.let {
                intent.putExtra("extra_chat_and_call", it)
            }
            return intent
        }
    }

    private var braintreeFragment: BraintreeFragment? = null

    private val settlementPresenter: SettlementPresenter = SettlementPresenter()
    val TAG: String = SettlementActivity::class.java.simpleName
     var paymentFor: String = ""
    /**
     * Created and attached to this activity on first use, which is the pay button's click handler.
     */
    private val paypalPresenter: PaypalPaymentPresenter by lazy {
        PaypalPaymentPresenter().apply {
            attachView(this@SettlementActivity)
        }
    }
    private val chatAndCallAvailabityPresenter: ChatAndCallAvailabityPresenter by lazy {
        ChatAndCallAvailabityPresenter()
    }


    private fun loadChatAndCallAvailability(b: ChatAndCallAvailability) {
        // When both calling and chatting are allowed, only the no-amount text is shown and the
        // settlement panel stays hidden.
        if (b.canCall && b.canChat) {
            (findViewById<TextView>(R.id.text_no_amount)).visibility = View.VISIBLE
            return
        }
        (findViewById<TextView>(R.id.text_exeeded)).text = b.settlementStatement
        (findViewById<TextView>(R.id.text_amount_settle)).text = b.totalPriceStatement
        (findViewById<LinearLayout>(R.id.linear_settlement)).visibility = View.VISIBLE

        (findViewById<Button>(R.id.btn_pay).setOnClickListener {
            // Get a client token
            showProgressDialog()
            // The total price is passed as a string, and the token callback returns an amount that
            // becomes the PayPal charge.
            paypalPresenter.fetchClientToken(b.totalPrice.toString())
        })
    }

    private fun setupBraintreeAndStartExpressCheckout(clientToken: BraintreeClientToken, amount: String?) {
        try {
            // Throws InvalidArgumentException when the client token is not a usable authorization,
            // which is caught below and shown as an alert.
            braintreeFragment = BraintreeFragment.newInstance(this, clientToken.clientToken)
            // Registers this activity for the cancel, error and nonce callbacks that the PayPal
            // flow reports.
            braintreeFragment?.addListener(this)
            // With a null amount, no checkout is started.
            amount?.let { showPaypalPayment(it) }
        } catch (e: InvalidArgumentException) {
            // There was an issue with your authorization string.
            showAlert(R.string.oops, e.message)
        }

    }


    private fun showPaypalPayment(amount: String) {

        // Hides the token-fetch dialog before the PayPal flow starts.
        dismissProgressDialog()
        // Builds a one-time payment in pesos with intent authorize; for example, a totalPrice of
        // 150.0 arrives as "150.0" and asks to authorize 150.0 PHP.
        val request = PayPalRequest(amount)
                .currencyCode("PHP")
                .intent("authorize")

        PayPal.requestOneTimePayment(braintreeFragment, request)
    }

    override fun onBannerBackButtonPressed() {
       finish()
    }

    /**
     * The user backed out of PayPal, so only the dialog is closed and the pay button can be
     * pressed again.
     */
    override fun onCancel(requestCode: Int) {
       dismissProgressDialog()
    }

    override fun onChatAndCallAvailability(chatAndCallAvailability: ChatAndCallAvailability) {
        loadChatAndCallAvailability(chatAndCallAvailability)
    }

    /**
     * subscriptionId is ignored here.
     */
    override fun onClientTokenCreated(braintreeClientToken: BraintreeClientToken, amount: String?, subscriptionId: String) {
        setupBraintreeAndStartExpressCheckout(braintreeClientToken, amount)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_settlement)

        findViewById<View>(R.id.item_banner).findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }

        if (intent.hasExtra("extra_chat_and_call")) {
            // The non-null assertion relies on the hasExtra check just above.
            val chatAndCallAvailability = intent.getParcelableExtra<ChatAndCallAvailability>("extra_chat_and_call")!!
            loadChatAndCallAvailability(chatAndCallAvailability)
        }else {
            chatAndCallAvailabityPresenter.getNumOfCallsAndChat()
        }

        settlementPresenter.attachView(this)
        chatAndCallAvailabityPresenter.attachView(this)
    }

    /**
     * Called by SettlementPresenter when settlement fails; confirming the alert closes the screen.
     */
    override fun onError(errorStringResource: Int) {

        alert ("Payment failed", "Error") {
            positiveButton(android.R.string.yes) {
                finish()
            }
        }.show()
        dismissProgressDialog()

    }

    /**
     * Braintree error callback; the exception message is appended directly to the alert text.
     */
    override fun onError(error: Exception?) {
            alert ("Payment error${error?.message}", "Request Error") {
                positiveButton(android.R.string.yes) {
                    finish()
                }
            }.show()
            dismissProgressDialog()

    }

    /**
     * Unlike the other error handlers, confirming this alert keeps the activity open.
     */
    override fun onError(errorString: String) {

        alert (errorString, "Error") {
            positiveButton(android.R.string.yes) {

            }
        }.show()
        dismissProgressDialog()

    }

    /**
     * A null nonce leaves the screen unchanged; otherwise the dialog is shown again while the
     * server settles the nonce.
     */
    override fun onPaymentMethodNonceCreated(paymentMethodNonce: PaymentMethodNonce?) {
        val nonce = paymentMethodNonce?.nonce
        nonce?.let {
            showProgressDialog()
            settlementPresenter.settlePayment(it)
        }

    }

    /**
     * Confirming the success alert closes the screen.
     */
    override fun onSettled() {
        alert ("Payment settled", "Success") {
            positiveButton(android.R.string.yes) {
               finish()
            }
        }.show()
        dismissProgressDialog()

    }
}
