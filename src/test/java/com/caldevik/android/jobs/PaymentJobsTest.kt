/*
 * Robolectric tests of plan upgrades and balance settlement, in which the test backend's
 * paymentGateway lambda decides whether each charge succeeds. Each test signs in and opens
 * AccountUpgradeActivity, or reaches SettlementActivity by way of a consultation. The PayPal flow
 * is then left to end without a payment, and onPaymentMethodNonceCreated is called with a
 * fabricated nonce so that the backend charge runs. A Braintree static flag is cleared before each
 * test and the gateway is set back to refusing after each one, so neither leaks between tests.
 */
package com.caldevik.android.jobs

import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.braintreepayments.api.models.PayPalAccountNonce
import com.caldevik.android.AppRunner
import com.caldevik.android.DoctorSide
import com.caldevik.android.R
import com.caldevik.android.TestBackend
import com.caldevik.android.model.ConsultationForm
import com.caldevik.android.view.settlement.SettlementActivity
import com.caldevik.android.view.upgrade_account.AccountUpgradeActivity
import com.caldevik.android.view.widget.SettlementDialog
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PaymentJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val token get() = PreferenceManager.getDefaultSharedPreferences(app).getString("key_auth_token", null)!!

    /** What PayPal hands the app once the payer approves: a nonce for the backend to charge. */
    private val approved get() = PayPalAccountNonce.fromJson(
        """{"paypalAccounts":[{"nonce":"paypal-nonce-${System.nanoTime()}","description":"PayPal","details":{"email":"ana@mail.example.com"}}]}""")

    /**
     * Braintree 2.x marks "a configuration fetch is under way" in a static; a fetch answered on an
     * earlier test's looper would leave it set for good.
     */
    @Before
    fun resetBraintree() {
        // The field is static, so setBoolean takes a null receiver. isAccessible is needed because
        // the field is private.
        Class.forName("com.braintreepayments.api.ConfigurationManager").getDeclaredField("sFetchingConfiguration")
            .apply { isAccessible = true }.setBoolean(null, false)
    }

    @After
    fun unpaid() {
        // Refusing is the default, so a test that accepts payments cannot leave that in place for
        // later tests.
        TestBackend.server.paymentGateway = { _, _ -> false }
    }

    private fun plan() = JsonParser().parse(TestBackend.get("v1-1/get-patient", token).second).asJsonObject["get_subscription_type"].asString

    private fun pickBasic(screen: AccountUpgradeActivity) {
        val tiles = screen.findViewById<ViewGroup>(R.id.subscription_container)
        // The first tile must show "P499" before it is tapped. job21_upgradePaid's gateway accepts
        // only the amount "499".
        AppRunner.waitFor("the plans") { tiles.getChildAt(0).findViewById<TextView>(R.id.txt_price).text == "P499" }
        tiles.getChildAt(0).performClick()
        // the PayPal flow ends here without a payment: billing is not rebuilt
        AppRunner.waitFor("the PayPal flow to end") { AppRunner.dialogText().contains("configuration") }
        // The flow ends with a platform AlertDialog and with no fragment tagged "dialog".
        assertTrue(AppRunner.dialog() is android.app.AlertDialog)
        assertNull(screen.supportFragmentManager.findFragmentByTag("dialog"))
    }

    @Test
    fun job21_upgradeUnpaidCancelledOrRefused() {
        AppRunner.signIn()
        val screen = AppRunner.start(Intent(app, AccountUpgradeActivity::class.java)) as AccountUpgradeActivity
        pickBasic(screen)

        // The cancel callback must report payment_cancelled.
        screen.onCancel(0)
        assertTrue(AppRunner.dialogText().contains(app.getString(R.string.payment_cancelled)))

        // An approved nonce meets a refusing gateway, so the app reports failed_payment and the
        // plan stays "Free".
        screen.onPaymentMethodNonceCreated(approved)
        AppRunner.waitFor("the refusal") { AppRunner.dialogText().contains(app.getString(R.string.failed_payment)) }
        assertEquals("Free", plan())
    }

    @Test
    fun job21_upgradePaid() {
        AppRunner.signIn()
        // Only a charge of exactly "499" succeeds here.
        TestBackend.server.paymentGateway = { _, amount -> amount == "499" }
        val screen = AppRunner.start(Intent(app, AccountUpgradeActivity::class.java)) as AccountUpgradeActivity
        pickBasic(screen)
        screen.onPaymentMethodNonceCreated(approved)
        AppRunner.waitFor("the payment") { AppRunner.dialogText().contains("Payment settled") }
        assertEquals("Basic", plan())
    }

    /** A patient who owes for a fourth chat on a three-chat plan, on the settlement screen. */
    private fun settlement(): SettlementActivity {
        // Four consultations are created in setup. The settlement screen must then ask for ₱50.
        val main = AppRunner.signIn { token -> repeat(4) { TestBackend.consultation(token) } }
        val consult = AppRunner.consult(main)
        consult.view!!.findViewById<View>(R.id.btn_chat).performClick()
        AppRunner.waitFor("the settlement dialog") { consult.childFragmentManager.findFragmentByTag("settlement") is SettlementDialog }
        (AppRunner.dialog() as android.support.v7.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        val screen = AppRunner.next(SettlementActivity::class.java)
        assertTrue(screen.findViewById<TextView>(R.id.text_amount_settle).text.contains("Please settle the amount of ₱50"))
        return screen
    }

    @Test
    fun job22_settleABalanceUnpaid() {
        val screen = settlement()
        // Pay first ends with "Payment error". The refused nonce then leaves the chat balance at
        // "50.00".
        screen.findViewById<View>(R.id.btn_pay).performClick()
        AppRunner.waitFor("the PayPal flow to end") { AppRunner.dialogText().contains("Payment error") }
        screen.onPaymentMethodNonceCreated(approved)
        AppRunner.waitFor("the refusal") { AppRunner.dialogText().contains("Payment failed") }
        assertEquals("50.00", JsonParser().parse(TestBackend.get("v1-1/get-remaining-chats-and-calls?gender=fm", token).second)
            .asJsonObject["chat_amount_balance"].asString)
    }

    @Test
    fun job22_settleABalancePaid() {
        // The amount is matched as "50.00", with two decimals, unlike the whole-number "499" used
        // for the upgrade.
        TestBackend.server.paymentGateway = { _, amount -> amount == "50.00" }
        val screen = settlement()
        screen.onPaymentMethodNonceCreated(approved)
        AppRunner.waitFor("the settlement") { AppRunner.dialogText().contains("Payment settled") }
        // After settling, the backend must report that the patient can chat again.
        assertTrue(JsonParser().parse(TestBackend.get("v1-1/get-remaining-chats-and-calls?gender=fm", token).second).asJsonObject["can_chat"].asBoolean)
    }

    @Test
    fun aChatWithNoChatLeftOffersTheUpgrade() {
        // Three consultations are created before sign-in. A DoctorSide takes the chat's queue
        // token and joins, so the patient's message is actually sent.
        val main = AppRunner.signIn { token -> repeat(3) { TestBackend.consultation(token) } }
        val chat = AppRunner.chat(main)
        DoctorSide().apply { take(chat.intent.getParcelableExtra<ConsultationForm>("com.caldevik.channel.form")!!.queueToken!!); joinChat() }
        chat.findViewById<EditText>(R.id.messageInput).setText("Hello")
        chat.findViewById<View>(R.id.sendButton).performClick()
        // Sending must bring up the empty_zero_chat offer, and confirming it must open
        // AccountUpgradeActivity.
        AppRunner.waitFor("the offer") { AppRunner.dialogText().contains(app.getString(R.string.empty_zero_chat)) }
        (AppRunner.dialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        AppRunner.next(AccountUpgradeActivity::class.java)
    }
}
