/*
 * Hosts the voucher screen: creation inflates a default layout and places a new VoucherFragment in
 * its child container, and a back press on the banner closes the activity.
 */
package com.caldevik.android.view.voucher

import android.os.Bundle

import com.caldevik.android.R
import com.caldevik.android.communicator.OnBannerSelectedListener
import com.caldevik.android.model.BraintreeClientToken
import com.caldevik.android.view.base.BaseActivity
import com.caldevik.android.view.mainview.FragmentInteractionListener

class VoucherActivity : BaseActivity(), OnBannerSelectedListener, FragmentInteractionListener
{
    override fun onCreate (savedInstanceState : Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_default)
        addVoucherFragment()
    }

    private fun addVoucherFragment()
    {
        // replace drops whatever fragment the container already holds, so a recreated activity
        // shows a fresh fragment.
        supportFragmentManager.beginTransaction().replace(R.id.child_fragments_container, VoucherFragment.newInstance()).commit()
    }

    //region Banner Communication

    override fun onBannerBackButtonPressed()
    {
        finish()
    }

    //endregion
}
