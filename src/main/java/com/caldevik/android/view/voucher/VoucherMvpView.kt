/*
 * Adds the success callback for a claimed voucher to MvpView.
 */
package com.caldevik.android.view.voucher

import com.caldevik.android.model.Voucher
import com.caldevik.android.view.base.MvpView

interface VoucherMvpView : MvpView
{
    fun onVoucherAccepted(voucher : Voucher)
}
