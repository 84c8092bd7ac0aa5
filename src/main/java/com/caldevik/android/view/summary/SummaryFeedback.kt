/*
 * Hosts the prescription summary flow. It expects a prescription id extra and asks the
 * prescription presenter to fetch that prescription while a progress dialog shows. On a result, it
 * places SummaryDetailsFragment in the child container. When that fragment's next button is
 * pressed, onClickShowRate swaps in RateFragment on the back stack. Many of the remaining
 * interface callbacks only forward to their defaults or are empty.
 */
package com.caldevik.android.view.summary

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.util.Log

import com.caldevik.android.R
import com.caldevik.android.communicator.OnBannerSelectedListener
import com.caldevik.android.model.BraintreeClientToken
import com.caldevik.android.model.Prescription
import com.caldevik.android.view.base.BaseActivity
import com.caldevik.android.view.mainview.FragmentInteractionListener
import com.caldevik.android.view.prescription.PrescriptionMvpView
import com.caldevik.android.view.prescription.PrescriptionPresenter
import com.caldevik.android.view.rate.RateFragment

class SummaryFeedback : BaseActivity(), OnBannerSelectedListener, FragmentInteractionListener,
    PrescriptionMvpView, OnSummaryInteraction {

    /**
     * The presenter is created and attached on first access, which happens in onCreate after the
     * activity exists.
     */
    private val prescriptionPresenter by lazy {
        PrescriptionPresenter(this).also {
            it.attachView(this)
        }
    }
    /**
     * Null until onLoadPrescription; until then onClickShowRate does nothing.
     */
    private var prescription: Prescription? = null
    /**
     * Left unset when the extra is missing, so nothing on that early-return path may read it.
     */
    private lateinit var prescriptionId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_default)

        // Without an id there is nothing to fetch, so the screen logs and closes before touching
        // the presenter.
        if (!intent.hasExtra("extra_prescription_id")) {
            Log.e(TAG, "no prescription found"); finish()
            return
        }

        prescriptionId = intent.getStringExtra("extra_prescription_id")

        // Dismissed again in onLoadPrescription or in onError with a resource id.
        showProgressDialog()
        prescriptionPresenter.fetchPrescriptionByTaskId(prescriptionId)

    }

    override fun dismissDialog() {
        super<FragmentInteractionListener>.dismissDialog()
    }

    override fun onBannerBackButtonPressed() {

    }

    override fun onBraintreeFetched(braintreeClientToken: BraintreeClientToken, amount: String?) {
        super.onBraintreeFetched(braintreeClientToken, amount)
    }

    /**
     * addToBackStack lets Back return to the summary; the summary fragment keeps its instance but
     * loses its view meanwhile.
     */
    override fun onClickShowRate() {
        prescription?.let { prescription ->
            supportFragmentManager
                .beginTransaction()
                .addToBackStack(null)
                .replace(
                    R.id.child_fragments_container, RateFragment.newInstance(prescription)
                )
                .commit()
        }
    }

    override fun onEmpty() {}

    override fun onError(errorStringResource: Int) {
        // A failed fetch closes the screen, removes the progress dialog and shows an alert.
        finish()
        dismissProgressDialog()
        showAlert(R.string.oops, R.string.error_fetching_prescription)
    }

    override fun onError(errorString: String) {
        super.onError(errorString)
    }

    override fun requestRefreshPresc() {
        super.requestRefreshPresc()
    }

    /**
     * The prescription may be null; then addSummaryFragment adds nothing and the container stays
     * empty after the dialog closes.
     */
    override fun onLoadPrescription(prescription: Prescription?) {
        dismissProgressDialog()
        this.prescription = prescription
        addSummaryFragment()
    }

    override fun onLoadPrescriptions(prescriptions: List<Prescription>) {

    }

    override fun onLoadSavedPrescription(prescriptions: List<Prescription>) {
        super.onLoadSavedPrescription(prescriptions)
    }

    override fun onRequestFinished() {
        super.onRequestFinished()
    }

    override fun onRequestStarted() {
        super.onRequestStarted()
    }

    override fun onSavePrescription(prescription: Prescription) {
        super.onSavePrescription(prescription)
    }

    override fun showDialog() {
        super<FragmentInteractionListener>.showDialog()
    }

    override fun showPage(page: Int) {
        super.showPage(page)
    }

    override fun showPayment(amount: String, subscriptionId: String) {
        super.showPayment(amount, subscriptionId)
    }

    override fun showProfilePageAsEditable() {
        super.showProfilePageAsEditable()
    }

    /**
     * Runs as the base content without a back stack entry. commitAllowingStateLoss avoids the
     * exception a plain commit throws if the asynchronous result lands after the state has been
     * saved.
     */
    private fun addSummaryFragment() {
        prescription?.let { prescription ->
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.child_fragments_container,
                    SummaryDetailsFragment.newInstance(prescription)
                )
                .commitAllowingStateLoss()
        }
    }

    private val TAG = SummaryFeedback::class.java.simpleName

    companion object {

        /**
         * Puts taskSid under the same key onCreate checks.
         */
        fun createIntent(context: Context, taskSid: String): Intent {
            return Intent(context, SummaryFeedback::class.java).apply {
                putExtra("extra_prescription_id", taskSid)
            }
        }

        /**
         * With a null prescription no extra is put, so the started activity logs and finishes at
         * once; otherwise the id's string form is passed.
         */
        fun createIntent(activity: FragmentActivity?, prescription: Prescription?): Intent {
            return Intent(activity, SummaryFeedback::class.java).apply {
                prescription?.let { putExtra("extra_prescription_id", it.id.toString()) }
            }
        }
    }

}
