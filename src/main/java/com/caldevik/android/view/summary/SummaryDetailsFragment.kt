/*
 * Shows one prescription: the doctor's picture and name and the medication list, then the
 * subjective, objective and assessment notes and a completed-or-empty state once the presenter
 * delivers the related activity. The prescription arrives as a parcelable argument set by
 * newInstance. The presenter is attached in onCreate and detached in onDestroy, so it outlives
 * each view this fragment creates. The next button hands control back to the host activity through
 * OnSummaryInteraction.
 */
package com.caldevik.android.view.summary

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatTextView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.caldevik.android.R
import com.caldevik.android.model.Medications
import com.caldevik.android.model.Prescription
import com.caldevik.android.model.UserActivities
import com.caldevik.android.model.isComplete
import com.caldevik.android.util.requireView
import com.caldevik.android.view.history_details.HistoryDetailsMvpView
import com.caldevik.android.view.history_details.HistoryDetailsPresenter
import kotlinx.android.synthetic.main.fragment_summary_details.view.*

/**
 * A simple [Fragment] subclass.
 * Use the [SummaryDetailsFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class SummaryDetailsFragment : Fragment(), HistoryDetailsMvpView {

    // Set in onAttach and cleared in onDetach, so a click after detach does nothing.
    private var mListener: OnSummaryInteraction? = null
    // Stays null if the fragment was built without newInstance; onViewCreated then only wires the
    // next button.
    private var prescription: Prescription? = null
    private val historyDetailsPresenter = HistoryDetailsPresenter()

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Failing on attach guarantees mListener is non-null while the fragment is attached; a
        // host without the interface crashes here.
        if (context is OnSummaryInteraction) mListener = context
        else throw RuntimeException("$context must implement OnSummaryInteraction")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The key must match the one newInstance writes.
        arguments?.let { prescription = it.getParcelable("extra_prescription") }
        // Attaching here rather than in onViewCreated keeps the presenter attached while the view
        // is destroyed and recreated, for example when the fragment sits on the back stack.
        historyDetailsPresenter.attachView(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        historyDetailsPresenter.detachView()
    }

    // Passing false for attachToRoot leaves adding the view to the container to the
    // FragmentManager.
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_summary_details, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This runs on every view creation, so returning from the back stack rebuilds the
        // medication rows in the new view and fetches the activity again.
        prescription?.let { prescription ->
            Glide.with(this)
                .applyDefaultRequestOptions(
                    RequestOptions()
                        .circleCrop()
                        .placeholder(R.drawable.rounded_white)
                )
                .load(prescription.agent?.profile_pic)
                .into(requireView().img_doctor)
            requireView().txt_doctor_name.text = prescription.agent?.name
            loadPrescriptions(prescription.medication)
            // The result arrives in onLoadActivity, which drops it if the view is already gone.
            historyDetailsPresenter.fetchActivity(prescription.id)
        }

        // This listener is set even without a prescription; the host then ignores the click
        // because it has none either.
        requireView().txt_next.setOnClickListener {
            mListener?.onClickShowRate()
        }
    }

    // Errors given as a resource id are ignored; the string and request-state callbacks fall back
    // to the interface defaults.
    override fun onError(errorStringResource: Int) {
    }

    override fun onError(errorString: String) {
        super.onError(errorString)
    }

    override fun onRequestFinished() {
        super.onRequestFinished()
    }

    override fun onRequestStarted() {
        super.onRequestStarted()
    }

    override fun onLoadActivity(userActivity: UserActivities) {
        // The view is gone while the rating has replaced this screen; it fetches again on return.
        if (view == null) return

        // All three cards use the same inner ids, so each lookup has to go through its own card to
        // reach the right txt_headline or txt_details.
        requireView().card_details_subjective.findViewById<AppCompatTextView>(R.id.txt_headline)
            .setText(R.string.subjective)
        requireView().card_details_objective.findViewById<AppCompatTextView>(R.id.txt_headline)
            .setText(R.string.objective)
        requireView().card_details_assestment.findViewById<AppCompatTextView>(R.id.txt_headline)
            .setText(R.string.assessment)

        // A complete status reveals ll_details; any other status shows the empty state and hides
        // check_eamil. A null status leaves both at their layout defaults.
        userActivity.task_status?.let { status ->
            if (status.isComplete()) {
                requireView().ll_details.visibility = View.VISIBLE
            } else {
                requireView().empty_empty.visibility = View.VISIBLE
                requireView().check_eamil.visibility = View.GONE
            }
        }

        // If diagnosis is null, all three detail texts are set to null and show blank.
        val diagnosis = userActivity.diagnosis

        requireView().card_details_subjective.findViewById<AppCompatTextView>(R.id.txt_details).text =
            diagnosis?.subjective
        requireView().card_details_objective.findViewById<AppCompatTextView>(R.id.txt_details).text =
            diagnosis?.objective
        requireView().card_details_assestment.findViewById<AppCompatTextView>(R.id.txt_details).text =
            diagnosis?.assessment

    }

    // Adds one inflated row per medication and removes nothing, so an empty list adds nothing and
    // a second call on the same view doubles the rows.
    fun loadPrescriptions(medications: List<Medications>) =
        medications.forEach { medication ->
            requireView().ll_medication.addView(createMedicationView(medication))
        }

    fun createMedicationView(medication: Medications): View {
        // With a null parent, the row's XML layout params are dropped and addView applies the
        // container's defaults.
        val view = layoutInflater.inflate(R.layout.item_medication, null)
        view.findViewById<TextView>(R.id.txt_medication_title).text = medication.toTitle()
        view.findViewById<TextView>(R.id.txt_medcation_content).text = medication.toDetails()

        return view
    }

    companion object {

        private val TAG = SummaryDetailsFragment::class.java.simpleName

        /**
         * Stores the prescription under the key onCreate reads back.
         */
        fun newInstance(prescription: Prescription) : SummaryDetailsFragment {
            val fragment = SummaryDetailsFragment()
            val args = Bundle()
            args.putParcelable("extra_prescription", prescription)
            fragment.arguments = args
            return fragment
        }
    }

}
