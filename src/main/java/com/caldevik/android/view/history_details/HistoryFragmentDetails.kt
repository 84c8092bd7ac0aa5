/*
 * Shows the details of one past activity: its completion state, the agent's photo, name and
 * specialization, the objective, subjective and assessment notes, and a prescription button. The
 * activity passed through newInstance is stored in the arguments and drawn as soon as the view
 * exists. The presenter is then attached and asked to refetch the activity by id. When the fetched
 * copy arrives through onLoadActivity, the same initView pass runs again and overwrites the
 * screen. onDetach detaches the presenter, which also disposes its pending request.
 */
package com.caldevik.android.view.history_details

import android.os.Bundle
import android.support.v7.widget.AppCompatTextView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.caldevik.android.R
import com.caldevik.android.model.UserActivities
import com.caldevik.android.model.isComplete
import com.caldevik.android.util.requireView
import com.caldevik.android.view.base.BaseFragment
import com.caldevik.android.view.doctor.DoctorProfileFragment
import com.caldevik.android.view.prescription_details.PrescriptionDetailsFragment

class HistoryFragmentDetails : BaseFragment(),HistoryDetailsMvpView {

    /**
     * Holds the argument copy of the activity. It is set only in onViewCreated and is never
     * replaced by the fetched one, so both the refetch id and the header click come from it.
     */
    private var userActivities : UserActivities? = null
    private var historyDetailsPresenter : HistoryDetailsPresenter = HistoryDetailsPresenter();
    private val TAG: String = HistoryFragmentDetails::class.java.simpleName

    /**
     * Fetches the activity using HistoryDetailsPresenter
     */
    private fun fetchActivity(){
        // Without an argument activity there is no id, so no request is made and the screen keeps
        // only the static headlines.
        userActivities?.let {
            historyDetailsPresenter.fetchActivity(it.id)
        }

    }


    /**
     * Initialises aspects of the view based off of the userActivity data
     * @param userActivities The data to use to populate parts of the view
     */
    private fun initView(userActivities: UserActivities?) {

        //parsing task status
        userActivities?.task_status?.let {
            // A null task_status skips this block, leaving both views as the layout declares them.
            if(it.isComplete()){
                requireView().findViewById<LinearLayout>(R.id.linear_completed).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.text_incomplete_details).visibility = View.GONE
            }
            else{
                requireView().findViewById<TextView>(R.id.text_incomplete_details).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.linear_completed).visibility = View.GONE
            }
        }
        // The photo, name and specialization are filled only while the fragment has a host
        // activity, because Glide is bound to it. The photo is cropped to a circle, with
        // ic_profile shown until it loads.
        userActivities?.agent?.let{agent->
            activity?.let { Glide.with(it)
                    .applyDefaultRequestOptions(
                            RequestOptions()
                                    .circleCrop()
                                    .placeholder(R.drawable.ic_profile)
                    )
                    .load(agent.profile_pic)
                    .into(requireView().findViewById<View>(R.id.view_header_doctor).findViewById<ImageView>(R.id.img_doctor))
            requireView().findViewById<View>(R.id.view_header_doctor).findViewById<TextView>(R.id.txt_doctor_name).text = agent.fullName
            requireView().findViewById<View>(R.id.view_header_doctor).findViewById<TextView>(R.id.txt_doctor_specialization).text = agent.specializationFormatted
            }
        }

        // Headlines are set even when diagnosis is null, so the three sections always keep their
        // labels.
        requireView().findViewById<View>(R.id.include_concern).findViewById<AppCompatTextView>(R.id.txt_headline).setText(R.string.objective)
        requireView().findViewById<View>(R.id.include_assesstment).findViewById<AppCompatTextView>(R.id.txt_headline).setText(R.string.assessment)
        requireView().findViewById<View>(R.id.include_subjective).findViewById<AppCompatTextView>(R.id.txt_headline).setText(R.string.subjective)
        userActivities?.diagnosis?.let {
            requireView().findViewById<View>(R.id.include_concern).findViewById<AppCompatTextView>(R.id.txt_details).text = it.objective
            requireView().findViewById<View>(R.id.include_subjective).findViewById<AppCompatTextView>(R.id.txt_details).text = it.subjective
            requireView().findViewById<View>(R.id.include_assesstment).findViewById<AppCompatTextView>(R.id.txt_details).text = it.assessment
        }

        // Any diagnosis reveals the prescription button, which opens the prescription for the
        // diagnosis task_id rather than for the activity id.
        userActivities?.diagnosis?.let { diagnosis ->
            requireView().findViewById<View>(R.id.btn_prescription).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.btn_prescription).setOnClickListener {
                addChildFragment(PrescriptionDetailsFragment.newInstance(diagnosis.task_id))
            }
        }

        // This check runs after the diagnosis block so that it can override it. With a diagnosis
        // and a medication id of 0 the button ends up hidden, while a null medication leaves it
        // visible.
        userActivities?.medication?.let {
            if(it.id == 0){
                requireView().findViewById<View>(R.id.btn_prescription).visibility = View.GONE
            }
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_history_details, container, false)
        initBackButton(view)
        return view
    }

    override fun onDetach() {
        super.onDetach()
        // Disposes the pending fetch so that its result is not delivered after the fragment leaves
        // its activity.
        historyDetailsPresenter.detachView()
    }

    /**
     * Handles error loading the activity
     * @param errorStringResource string to display
     */
    override fun onError(errorStringResource: Int) {
        // Only logs the failure. The resource id is not shown to the user, so the screen keeps the
        // argument data.
        Log.e(TAG,"error loading activity")
    }


    /**
     * Initialises view after activity is loaded
     * @param userActivity the activity loaded
     */
    override fun onLoadActivity(userActivity: UserActivities) {
        Log.e(TAG,"loading activity ${userActivity.toString()}")
        // Draws again over the argument data. Fields that are null in the response keep whatever
        // the first pass set, since initView skips them.
        initView(userActivity)
    }

    override fun onRequestFinished() {
        super.onRequestFinished()
    }

    override fun onRequestRefresh() {
    }

    override fun onRequestStarted() {
        super.onRequestStarted()
    }

    override fun onError(errorString: String) {
        super.onError(errorString)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The key must match the one newInstance writes.
        userActivities = arguments?.getParcelable<UserActivities>("extra_user_activity")
        // Reads the field at click time; nothing opens when there is no activity or no agent.
        requireView().findViewById<View>(R.id.view_header_doctor).setOnClickListener {
            userActivities?.let {activity ->
                activity.agent?.let {
                    addChildFragment(DoctorProfileFragment.newInstance(it))
                }
            }
        }
        // Attaching before fetchActivity gives the presenter a view to report to when the request
        // completes.
        historyDetailsPresenter.attachView(this)
        fetchActivity()
        // Drawn at once from the argument, so the screen is filled while the request is still
        // running.
        initView(userActivities)

    }

    companion object {
        /**
         * Packs the activity as a Parcelable argument, so it is still there when the system
         * recreates the fragment.
         */
        fun newInstance(userActivity: UserActivities): HistoryFragmentDetails {

            val historyFragmentDetails = HistoryFragmentDetails()
            val args = Bundle()
            args.putParcelable("extra_user_activity", userActivity)
            historyFragmentDetails.arguments = args
            return historyFragmentDetails
        }
    }

}
