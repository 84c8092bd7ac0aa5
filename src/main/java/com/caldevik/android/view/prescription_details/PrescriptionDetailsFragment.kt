/*
 * Shows one prescription's details: a header with the concern and creation date, the prescribing
 * agent, and its medications in a list. Each medication can be switched on or off as a daily
 * reminder. PrescriptionDetailsPresenter does the fetching, saving and email sending, and reports
 * back through the PrescriptionDetailsMvpView callbacks. The fragment works from a full
 * Prescription or from a bare id, both taken from its arguments in onCreateView. It keeps
 * prescriptionId and the saved medications list so that the alarm ids and the database rows match
 * when a reminder is turned off.
 */
package com.caldevik.android.view.prescription_details

import android.app.AlertDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.text.format.DateFormat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TimePicker
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.caldevik.android.R
import com.caldevik.android.model.Agent
import com.caldevik.android.model.Medications
import com.caldevik.android.model.Prescription
import com.caldevik.android.util.CommonUtils
import com.caldevik.android.util.NotificationHelper
import com.caldevik.android.util.RecyclerItemClickListener
import com.caldevik.android.util.RecyclerUtil
import com.caldevik.android.view.base.RecyleViewFragment
import com.caldevik.android.view.doctor.DoctorProfileFragment
import com.caldevik.android.view.widget.RecyclerViewMargin
import org.jetbrains.anko.alert
import java.util.Calendar

/**
 * Serves as the list's click and check listener and as the presenter's view. Click callbacks it
 * does not use are passed to the interface defaults.
 */
class PrescriptionDetailsFragment : RecyleViewFragment(), RecyclerItemClickListener.OnItemClickListener, RecyclerUtil.ObjectClickListener, PrescriptionDetailsMvpView {

    override fun onItemClick(view: View, position: Int) {
        // The interface is named explicitly because more than one supertype declares onItemClick.
        super<RecyclerItemClickListener.OnItemClickListener>.onItemClick(view, position)
    }

    /**
     * Time picker dialog that starts at the current wall-clock time and hands the picked hour and
     * minute to whoever registered a TimePickListener.
     */
    class TimePickerSpinnerDialog: DialogFragment(), TimePickerDialog.OnTimeSetListener {

        /**
         * Replaced in onCreateDialog by the argument value, or by null when that argument is
         * missing.
         */
        private var prescriptionId: String? = "1"
        private var medications: Medications? = null
        var timePickListener: TimePickListener? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            //get arguments for prescriptionId
            prescriptionId = arguments?.getString("extra_prescription_id")
            // The medication and id arrive through the arguments Bundle that onCheckChanged fills
            // before show().
            medications = arguments?.getParcelable("extra_medication")


            // 1 - creates an instance of Calendar class
            val cal = Calendar.getInstance()

            // 2- grabs the system's clock current hour and minute
            val hour = cal.get(Calendar.HOUR_OF_DAY)
            // HOUR_OF_DAY gives 0 to 23, so 3 pm is passed as 15. The 12- or 24-hour display
            // depends only on the device's setting.
            val minute = cal.get(Calendar.MINUTE)

            // 3- creates a new instance of TimePickerDialog and returns it
            return com.caldevik.android.util.TimePickerSpinnerDialog(
                    activity,
                    AlertDialog.THEME_HOLO_LIGHT,
                    this,
                    hour,
                    minute,
                    DateFormat.is24HourFormat(activity)
            )
        }

        override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
            // If no listener was set, the picked time is silently dropped.
            timePickListener?.onTimePicked(view, hourOfDay, minute)
        }

        fun setOnTimePickListener(timePickListener: TimePickListener) {
            this.timePickListener = timePickListener
        }

        interface TimePickListener {
            fun onTimePicked(view: TimePicker, hour: Int, minute: Int)
        }
    }

    fun saveMedicationToAlarm(medications: Medications) {
        // Stores the medication through the presenter without scheduling any alarm.
        prescriptionPresenter?.insertMedications(medications)
    }

    override fun onItemClick(`object`: Any, position: Int) {
        super<RecyclerUtil.ObjectClickListener>.onItemClick(`object`, position)
    }

    override fun onItemClick(`object`: Any, view: View) {
        super<RecyclerUtil.ObjectClickListener>.onItemClick(`object`, view)
    }

    override fun onCheckChanged(`object`: Any, checked: Boolean) {
        // The cast throws ClassCastException when the item is not a Medications. After it,
        // `object` is smart-cast for the rest of the method.
        `object` as Medications
        if (checked) {
            // Checking a box only opens the picker. The alarm is scheduled and the row saved only
            // after a time is chosen, so a dismissed picker schedules and saves nothing.
            TimePickerSpinnerDialog().also {
                it.setOnTimePickListener(object : TimePickerSpinnerDialog.TimePickListener {
                    override fun onTimePicked(view: TimePicker, hour: Int, minute: Int) {
                        // Repeats daily at the picked hour and minute. The id comes from the same
                        // prescriptionId and cms_medicine_id pair that the unchecked branch passes
                        // to cancelAlarmRTC, so the two calls address the same alarm.
                        NotificationHelper.scheduleRepeatingRTCNotification(
                                context,
                                hour, minute,
                                /* Used to compare medication to later on if it is to be canceled or unscheduled */
                                NotificationHelper.alarmId(prescriptionId, `object`.cms_medicine_id),
                                `object`)

                        // Enables the boot receiver each time a reminder is set.
                        NotificationHelper.enableBootReceiver(context)

                        // The medication is saved with this prescription's numeric id only when an
                        // id is known. Without one the alarm still fires, but no row is stored to
                        // delete later.
                        prescriptionId?.let { id ->
                            `object`.prescription_id = id.toInt()
                            prescriptionPresenter?.insertMedications(`object`)
                        }
                    }
                })

                it.arguments = Bundle().apply {
                    putString("extra_prescription_id", prescriptionId)
                    putParcelable("extra_medication", `object`)
                }
            }.show(activity?.supportFragmentManager, "timePicker")
        } else {
            // Saved rows are matched by cms_medicine_id against the list from the last
            // onLoadSavedMedications. A row is deleted only if it carries a database id.
            prescriptionId?.let { _ ->
                searchMedicationFromSaved(`object`)?.also { medication ->
                    medication.id?.let {
                        Log.e(TAG, "removing medication with id ${it}")
                        prescriptionPresenter?.deleteMedication(it)
                    }
                }
            }


            // The alarm is cancelled even when no saved row was found.
            NotificationHelper.cancelAlarmRTC(activity, /* Used to compare medication to later on if it is to be canceled or unscheduled */
                    NotificationHelper.alarmId(prescriptionId, `object`.cms_medicine_id))
        }

    }

    override fun onTapSeeAll() {
        super<RecyclerUtil.ObjectClickListener>.onTapSeeAll()
    }

    override fun onLongItemClick(view: View?, position: Int) {
        super<RecyclerItemClickListener.OnItemClickListener>.onLongItemClick(view, position)
    }
    /**
     * Set only from the arguments. Null when the fragment was opened by id.
     */
    private var prescription: Prescription? = null

    /**
     * Created in onCreateView. Null if the fragment had no activity then, and every presenter call
     * then does nothing.
     */
    private var prescriptionPresenter: PrescriptionDetailsPresenter? = null

    /**
     * Filled by onLoadAgent. The view-profile click does nothing until it is set.
     */
    private var agent : Agent? = null

    /**
     * Last list reported by onLoadSavedMedications. Starts empty, so unchecking before it arrives
     * deletes nothing.
     */
    private var savedMedication = emptyList<Medications>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_prescription_inner, container, false).apply {

            // Inside apply, `this` is the inflated view, so the fragment itself is passed to
            // attachView by its qualified name.
            prescription = arguments?.getParcelable("extra_prescription")
            prescriptionId = arguments?.getString("extra_prescription_id")

            prescriptionPresenter = activity?.let {
                PrescriptionDetailsPresenter(it)
            }
            // The presenter must be attached before loadMedications and fetchSavedMedications
            // below, because both go through it.
            prescriptionPresenter?.attachView(this@PrescriptionDetailsFragment)

            initBackButton(this)

            // Fall back to the id of the passed prescription
            if (prescriptionId == null && prescription != null)
                prescriptionId = prescription!!.id.toString()

            // Both fetches start before the view is returned, so their callbacks may run before
            // onViewCreated.
            loadMedications()
            fetchSavedMedications()
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        prescriptionPresenter?.apply {
            // Detaches here so that later results do not reach a fragment whose view is gone.
            detachView()
        }
    }

    private fun loadMedications() {
        // A full prescription is preferred because its header and agent can be shown at once. The
        // id alone needs the server reply first.
        prescription?.let { prescription ->
            fetchMedications(prescription)
            return
        }

        prescriptionId?.let { id ->
            fetchMedications(id)
            return
        }

    }

    private fun addPrescriptionHeader(prescription: Prescription?) {

        // The header key "header_medications" is the same one that onLoadPrescription updates.
        adapter.addHeader(prescription?.concern,
                CommonUtils.formatDate(prescription?.prescription_created_at),
                "header_medications")
        adapter.notifyDataSetChanged()

    }

    private fun fetchMedications(prescription: Prescription) {

        addPrescriptionHeader(prescription)

        // A prescription without an agent ends here with a NullPointerException, and its details
        // are never fetched.
        prescription.agent?.let {
            onLoadAgent(it)
        }?: throw NullPointerException()

        fetchMedications(prescription.id.toString())
    }

    private fun fetchMedications(prescriptionId: String) {
        prescriptionPresenter?.fetchPrescriptionDetails(prescriptionId)
    }

    private fun fetchSavedMedications() {
        // A null id is passed on as null. A non-numeric id throws NumberFormatException from
        // toInt.
        prescriptionPresenter?.fetchSavedMedications(prescriptionId?.toInt())
    }

    override fun onLoadAgent(agent: Agent) {
        // Agent results that arrive after the fragment is removed are dropped. A passed prescription
        // brings its agent during onCreateView, before the view exists: it is kept, and shown when
        // the details arrive.
        if (isAdded) {
            this.agent = agent
            view?.findViewById<AppCompatTextView>(R.id.tv_doctor_name)?.text = agent.fullName
            view?.findViewById<AppCompatTextView>(R.id.tv_doctor_specialization)?.text = agent.specializationFormatted

            // Loads the profile picture cropped to a circle, with the rounded white drawable shown
            // until it arrives.
            view?.findViewById<AppCompatImageView>(R.id.img_doctor)?.apply {
                Glide.with(this@PrescriptionDetailsFragment).applyDefaultRequestOptions(
                        RequestOptions.circleCropTransform().placeholder(R.drawable.rounded_white)
                ).load(agent.profile_pic)
                        .into(this)
            }
        }
    }

    override fun onLoadPrescription(prescription: Prescription) {

        // Any existing data is taken to mean the header is already there, as when
        // addPrescriptionHeader ran for a passed prescription. Otherwise the header is added here.
        if (adapter.mData.size > 0) {
            adapter.updateHeader(prescription.concern,
                    CommonUtils.formatDate(prescription.prescription_created_at), "header_medications")
        } else {
            adapter.addHeader(prescription.concern,
                    CommonUtils.formatDate(prescription.prescription_created_at), "header_medications")
        }

        // Status 1 shows the button as claimed.
        if (prescription.status == 1) {
            setButtonToClaimed()
        }

        adapter.notifyDataSetChanged()

    }


    override fun onSaveAgent(agent: Agent) {
        if (isAdded) {
            // Posted to the UI thread, since this callback may arrive on another thread. view!!
            // throws if the view is gone by the time the block runs.
            activity?.runOnUiThread {
                view!!.findViewById<AppCompatTextView>(R.id.tv_doctor_name)?.text = agent.fullName
                view!!.findViewById<AppCompatTextView>(R.id.tv_doctor_specialization)?.text = agent.specializationFormatted
            }
        }
    }

    override fun onLoadMedication(medications: List<Medications>) {
        // Adds the medications to the adapter's existing data.
        adapter.addAll(medications)
        adapter.notifyDataSetChanged()
    }

    private fun searchMedicationFromSaved(med: Medications): Medications? {
        // Linear scan that returns the first saved row with the same cms_medicine_id, or null if
        // there is none.
        for (saved in savedMedication) {
                if (saved.cms_medicine_id == med.cms_medicine_id) {
                    Log.e(TAG, "found medication with id $saved")
                    return saved
                }
        }
        return null
    }

    override fun onLoadSavedMedications(medications: List<Medications>) {
        Log.e(TAG, medications.toString())
        savedMedication = medications
        // Passes the saved list to the adapter as well.
        adapter.setSavedMedication(savedMedication)
    }

    override fun onEmailSent(message: String?) {
        // The success alert appears only when a message is given. The refresh request, the claimed
        // button and dismissing the dialog happen in every case.
        message?.let {
            activity?.alert(message, "Success") {
                positiveButton(android.R.string.yes) {}
            }?.show()
        }

        mCallbackInterAction?.requestRefreshPresc()

        setButtonToClaimed()
        dismissDialog()
    }

    private fun setButtonToClaimed() {
        // Needs the view to exist, since view!! throws otherwise.
        view!!.findViewById<AppCompatButton>(R.id.btn_send_email).visibility =
                View.VISIBLE

        // Removing the listener stops a claimed prescription from sending the email again.
        view!!.findViewById<AppCompatButton>(R.id.btn_send_email).setOnClickListener(
                null)

        view!!.findViewById<AppCompatButton>(R.id.btn_send_email).setText("CLAIMED")

        view!!.findViewById<AppCompatButton>(R.id.btn_send_email).setBackgroundResource(
                R.drawable.button_grey)
    }

    override fun onError(errorString: String) {
        // Text errors go to the interface's default handling. Resource errors, below, show an
        // alert and close the progress dialog.
        super<PrescriptionDetailsMvpView>.onError(errorString)
    }

    override fun onError(errorStringResource: Int) {
        activity?.let {
            it.alert(getString(errorStringResource), "Error") {
                positiveButton(android.R.string.yes) {}
            }.show()
        }

        dismissDialog()
    }

    override fun onRequestFinished() {
        dismissDialog()
    }

    override fun onRequestStarted() {
        // onRequestStarted and onRequestFinished show and hide the progress dialog around each
        // presenter request.
        showDialog()
    }

    override fun onRequestRefresh() {
        // Both refresh paths rerun loadMedications with the same preference for the full
        // prescription over the id.
        loadMedications()
    }

    override fun onRefresh() {
        loadMedications()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view!!.findViewById<AppCompatButton>(R.id.btn_send_email).setOnClickListener {
            // When no id is set yet, it falls back to the passed prescription's id before sending.
            prescriptionId ?: let { prescriptionId = prescription?.id.toString() }

            prescriptionPresenter?.sendEmail(prescriptionId!!)
        }

        prescription?.let {
            // Repeats the claimed check here, because the button does not exist yet when
            // onCreateView reads the prescription.
            if (it.status == 1) {
                setButtonToClaimed()
            }
        }


        this.view!!.findViewById<RecyclerView>(R.id.recycleview_medications).apply {
            // The layout manager is set before the adapter.
            layoutManager = mLayoutManager
        }

        this.view!!.findViewById<RecyclerView>(R.id.recycleview_medications).apply {
            adapter = this@PrescriptionDetailsFragment.adapter
        }

        view.findViewById<AppCompatTextView>(R.id.txt_view_profile)?.apply {
            setOnClickListener {
                // Until an agent has loaded, taps are ignored.
                val agent = agent?:return@setOnClickListener
                addChildFragment(DoctorProfileFragment.newInstance(agent))
            }
        }

        val recyclerViewDefaultPadding = RecyclerViewMargin(1, 20, 10, 20, 10)
        this.view!!.findViewById<RecyclerView>(R.id.recycleview_medications).addItemDecoration(recyclerViewDefaultPadding)

        // Registers this fragment for item taps and checkbox changes, including onCheckChanged.
        adapter.setOnItemTagClickListener(this)
    }

    override fun onPrescriptionClaimed() {
        Toast.makeText(activity, "Prescription claimed", Toast.LENGTH_SHORT).show()
        mCallbackInterAction?.requestRefreshPresc()
    }

    override fun onSaveMedications(medications: Medications) {
        Log.e(TAG, "onSaveMedications: Medication, Saved! $medications")
    }

    /**
     * Comes from the "extra_prescription_id" argument or from the passed prescription. Used in the
     * alarm ids, as the saved rows' prescription_id, and for sending the email.
     */
    private var prescriptionId: String? = null

    private var TAG = PrescriptionDetailsFragment::class.java.simpleName

    companion object {
        /**
         * Opens the fragment with a full prescription, so the header and agent are shown without
         * waiting for the details request.
         */
        fun newInstance(prescription: Prescription) : PrescriptionDetailsFragment {
            return PrescriptionDetailsFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("extra_prescription", prescription)
                }
            }
        }

        /**
         * Opens the fragment by id only, so everything is fetched through the presenter.
         */
        fun newInstance(prescriptionId: String) : PrescriptionDetailsFragment {
            return PrescriptionDetailsFragment().apply {
                arguments = Bundle().apply {
                    putString("extra_prescription_id", prescriptionId)
                }
            }
        }
    }
}
