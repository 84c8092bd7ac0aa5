/*
 * Shows the account settings screen and routes its taps. Reset password opens a web view, voucher
 * and unsubscribe open their own activities, and logout asks the presenter to delete this device's
 * id. The presenter is built lazily and attached to this fragment, which then receives its
 * callbacks. When logout succeeds, the shared HTTP client is shut down and the stored auth token
 * is removed. When unsubscribe succeeds, the cached user is marked Unsubscribed and saved.
 */
package com.caldevik.android.view.account_settings

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.widget.AppCompatTextView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.caldevik.android.CaldeVikApplication
import com.caldevik.android.R
import com.caldevik.android.service.ServiceGenerator
import com.caldevik.android.util.CommonUtils
import com.caldevik.android.view.base.BaseFragment
import com.caldevik.android.view.voucher.VoucherActivity
import com.caldevik.android.view.unsubscribe.UnsubscribeActivity
import com.caldevik.android.view.webview.WebviewActivity
import org.jetbrains.anko.alert

class AccountSettingsFragment : BaseFragment(), UnsubscribeMvpView {
    /**
     * Built only when logout is first tapped. The unsubscribe link opens UnsubscribeActivity and
     * does not use this presenter.
     */
    private val accountSettingPresenter: AccountSettingPresenter by lazy {
        AccountSettingPresenter().also { it.attachView(this) }
    }

    private val mResetPasswordUrl = ServiceGenerator.WEB_URL + "reset-password/"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_account_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getView()!!.findViewById<AppCompatTextView>(R.id.txt_reset_password).setOnClickListener({
            context?.let {
                startActivity(WebviewActivity.newIntent(it, mResetPasswordUrl + getUser()?.email))
            }
        })

        getView()!!.findViewById<AppCompatTextView>(R.id.txt_voucher).setOnClickListener({
            val intent = Intent(activity, VoucherActivity::class.java)
            startActivity(intent)
        })

        getView()!!.findViewById<AppCompatTextView>(R.id.txt_unsubscribe).setOnClickListener({
            startActivity(Intent(activity, UnsubscribeActivity::class.java))
        })

        getView()!!.findViewById<AppCompatTextView>(R.id.txt_logout).setOnClickListener({
            context?.let {
                // The context check skips the call when the fragment is not attached.
                // CommonUtils.genId supplies the device id that is sent.
                accountSettingPresenter.logout(CommonUtils.genId(it))
            }
        })

        //Reset Password Visibility
        getUser()?.let {
            val type = it.login_type
            type?.let {
                // Only login_type exactly "system" shows the reset-password link and any other
                // value hides it. A null user or null type leaves the layout's own visibility
                // unchanged.
                getView()!!.findViewById<AppCompatTextView>(R.id.txt_reset_password).visibility = when(type) {
                    "system" -> { View.VISIBLE }

                    else -> { View.GONE }
                }
            }
        }
    }

    override fun onUnsubscribe() {
        activity?.alert("Successfully Unsubscribed", "Success") {
            positiveButton(android.R.string.yes) {
            }
        }?.show()
        getUser()?.let {
            // Changes the locally saved user so that its subscription type reads Unsubscribed.
            it.get_subscription_type = "Unsubscribed"
            saveUser(it)
        }
        // Closes the progress dialog after the success alert has been queued.
        super.dismissDialog()
    }

    override fun onDeviceIdDeleted() {
        // The client is shut down before key_auth_token is removed from the default shared
        // preferences. Because apply writes to disk asynchronously, the removal may not be on disk
        // yet when this returns.
        CaldeVikApplication.instance.basicClient.shutdown()
         activity?.let { PreferenceManager.getDefaultSharedPreferences(it)
                .edit()
                .remove("key_auth_token")
                .apply() }
    }

    override fun onError(errorStringResource: Int) {
        // Closes the progress dialog first so it does not stay over the error alert, which uses
        // the oops title.
        super.dismissDialog()
        activity?.let {
            it.alert(getString(errorStringResource), getString(R.string.oops)).show()
        }
    }

    override fun onError(errorString: String) {
        super.onError(errorString)
    }

    override fun onRequestFinished() {
        super.onRequestFinished()
    }

    /**
     * This screen has nothing to refresh.
     */
    override fun onRequestRefresh() {
    }

    override fun onRequestStarted() {
        super.onRequestStarted()
    }

    companion object {

        fun newInstance(): AccountSettingsFragment {
            return AccountSettingsFragment()
        }
    }
}
