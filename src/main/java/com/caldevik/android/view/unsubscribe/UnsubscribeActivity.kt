/*
 * Shows the unsubscribe screen, where tapping the cancel button opens a progress dialog and asks
 * AccountSettingPresenter to unsubscribe; the presenter answers through onUnsubscribe or onError.
 * The presenter is built and attached to this activity only on first use, so pressing back alone
 * never creates it. On success the screen shows a toast and closes; on failure it shows an alert
 * with the error string and closes the dialog.
 */
package com.caldevik.android.view.unsubscribe

import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast
import com.caldevik.android.R
import com.caldevik.android.view.account_settings.AccountSettingPresenter
import com.caldevik.android.view.account_settings.UnsubscribeMvpView
import com.caldevik.android.view.base.BaseActivity
import org.jetbrains.anko.alert

class UnsubscribeActivity : BaseActivity(), UnsubscribeMvpView {
    private val accountSettingPresenter: AccountSettingPresenter by lazy {
        AccountSettingPresenter().apply { attachView(this@UnsubscribeActivity) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unsubscribe)

        findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            showProgressDialog()
            accountSettingPresenter.unSubcribe()
        }

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }
    }

    // MVP PART
    override fun onUnsubscribe() {
        val user = this.user
        // The locally saved user is marked unsubscribed without refetching; if user is null,
        // nothing is saved.
        user?.get_subscription_type = "None"
        user?.let { saveUser(it) }

        Toast.makeText(this@UnsubscribeActivity, "You have successfully unsubscribed", Toast.LENGTH_SHORT).show()
        finish()
        dismissProgressDialog()
    }

    override fun onError(errorStringResource: Int) {
        // The error arrives as a string resource id, turned into text here with the shared oops
        // title.
        alert(getString(errorStringResource), getString(R.string.oops)).show()
        dismissProgressDialog()
    }
}
