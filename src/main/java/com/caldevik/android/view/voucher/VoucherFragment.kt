/*
 * Shows the voucher form and reports claim outcomes as dialogs. Once its view exists, the fragment
 * attaches itself to its own VoucherPresenter and sends the entered code on each claim tap. The
 * presenter then calls back onVoucherAccepted or one of the onError overloads. The view is
 * detached again in onDestroy.
 */
package com.caldevik.android.view.voucher

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.caldevik.android.R
import com.caldevik.android.model.Voucher
import com.caldevik.android.view.base.BaseFragment
import com.caldevik.android.view.base.MvpView

import org.jetbrains.anko.alert

class VoucherFragment : BaseFragment(), VoucherMvpView
{
    companion object
    {
        fun newInstance () = VoucherFragment()
    }

    //region Fields

    val voucherPresenter : VoucherPresenter = VoucherPresenter()

    //endregion

    //region Lifecycle

    public override fun onCreateView (inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : View?
    {
        return inflater.inflate(R.layout.fragment_voucher, container, false)
    }

    public override fun onViewCreated (view : View, savedInstanceState : Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        initBackButton(view)
        // Attached before the click listener exists, so any claim result can reach this fragment.
        voucherPresenter.attachView(this)

        getView()!!.findViewById<Button>(R.id.btn_claim).setOnClickListener {
            // The field is read at tap time, so an empty entry is sent as an empty code.
            val tvVoucher = getView()!!.findViewById<EditText>(R.id.edt_voucher)
            voucherPresenter.verifyVoucher(tvVoucher.text.toString())
        }
    }

    public override fun onDestroy ()
    {
        super.onDestroy()
        voucherPresenter.detachView()
    }

    //endregion

    //region Voucher Communication

    override fun onRequestRefresh ()
    {

    }

    override fun onVoucherAccepted (voucher : Voucher)
    {
        // Without a host activity no dialog appears; confirming the success dialog closes the
        // activity.
        activity?.alert(voucher.message, "Success") {
            positiveButton(android.R.string.yes) {
                activity?.finish()
            }
        }?.show()
    }

    //endregion

    //region Request Actions

    override fun onError (errorStringResource : Int)
    {
        activity?.alert("Failed claiming voucher", "Error") {
            positiveButton(android.R.string.yes) {

            }
        }?.show()
    }

    override fun onError (errorString : String)
    {
        // Shows the presenter's message text as is; the button only dismisses the dialog.
        activity?.alert(errorString, "Error") {
            positiveButton(android.R.string.yes) {

            }
        }?.show()
    }

    override fun onRequestStarted ()
    {
        super<VoucherMvpView>.onRequestStarted()
    }

    override fun onRequestFinished ()
    {
        super<VoucherMvpView>.onRequestFinished()
    }

    //endregion

    val TAG = VoucherFragment::class.java.simpleName
}
