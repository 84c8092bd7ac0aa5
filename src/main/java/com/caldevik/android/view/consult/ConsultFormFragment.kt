/*
 * First consultation screen, where the user picks a complaint, types free text under "Others" and
 * answers Yes or No to "consulting for". onCreateView builds both adapters and wires Next.
 * onViewCreated then attaches the complaint adapter and selection listener to spinner_complaint
 * and hides the Others section. Each complaint selection shows that section only when the chosen
 * name is exactly "Others". Next gathers the current spinner and text values into a
 * ConsultationForm and pushes ConsultDoctorGenderPref.
 */
package com.caldevik.android.view.consult

import android.os.Bundle
import android.support.v7.widget.AppCompatSpinner
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import com.caldevik.android.R
import com.caldevik.android.model.ConsultationForm
import com.caldevik.android.util.TestFactory
import com.caldevik.android.util.requireView
import com.caldevik.android.view.base.BaseFragment

class ConsultFormFragment : BaseFragment(), AdapterView.OnItemSelectedListener {

    private var dataAdapter: ArrayAdapter<String>? = null
    private var complaintSpinner: Spinner? = null
    private var spinnerComplaintFor: Spinner? = null
    private var complaintAdapter: ComplaintAdapter? = null
    private var editOthers: EditText? = null

    override fun onRequestRefresh() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_consult_form, container, false)
        setBannerTitle(view, R.string.consult, R.string.consult_preconsultation)
        // Complaint choices come from TestFactory.generateComplaint, and the adapter is attached
        // later in onViewCreated.
        complaintAdapter = ComplaintAdapter(activity, R.layout.custom_dropdown_item, R.id.txt_title, TestFactory.generateComplaint())
        // Order matters: index 0 is "Yes", which generateConsultForm reads as consulting for
        // oneself.
        dataAdapter = ArrayAdapter<String>(activity as android.content.Context, R.layout.simple_spinner_item_custom, listOf<String>("Yes", "No"))

        dataAdapter?.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_custom)
        editOthers = view?.findViewById<EditText>(R.id.edit_others)
        // Done action plus raw text input keep a single-line Done key on the keyboard.
        editOthers?.imeOptions= EditorInfo.IME_ACTION_DONE
        editOthers?.setRawInputType(InputType.TYPE_CLASS_TEXT)
        spinnerComplaintFor = view?.findViewById<Spinner>(R.id.spinner_consulting_for)
        spinnerComplaintFor?.adapter = dataAdapter
        view?.findViewById<TextView>(R.id.txt_next)?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // The form is built at tap time, so it reflects the current selections.
                addChildFragment(ConsultDoctorGenderPref.newInstance(generateConsultForm()), "genderpref")
            }

        })
        return view
    }

    private fun generateConsultForm(): ConsultationForm {
        // The selected position is looked up in the adapter to get the complaint's display name.
        // Only the name goes into the form; the id is not used.
        val complaint = complaintAdapter?.getItem(requireView().findViewById<AppCompatSpinner>(R.id.spinner_complaint)?.selectedItemPosition!!)?.name
        val others = editOthers?.text.toString()
        // True only when the spinner exists and "Yes" (index 0) is selected. Choosing "No" (index
        // 1) gives false, which is sent as the string "false".
        val participant = spinnerComplaintFor != null && spinnerComplaintFor?.selectedItemPosition == 0

        return ConsultationForm(name = complaint, description = others, queueToken = null, fromRestore = false, consultForSelf = participant.toString())
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts hidden; onItemSelected shows it when "Others" is picked.
        requireView().findViewById<LinearLayout>(R.id.ll_others).visibility = View.GONE
        requireView().findViewById<AppCompatSpinner>(R.id.spinner_complaint)?.adapter = complaintAdapter
        requireView().findViewById<AppCompatSpinner>(R.id.spinner_complaint)?.onItemSelectedListener = this
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // A safe cast, so a selected item that is not a Complaint leaves visibility unchanged.
        val complaint = requireView().findViewById<AppCompatSpinner>(R.id.spinner_complaint)?.selectedItem as? ComplaintAdapter.Complaint

        if(complaint != null) {
            // The match is exact and case-sensitive, so only the name "Others" shows the section.
            requireView().findViewById<LinearLayout>(R.id.ll_others).visibility = if(complaint.name == "Others") View.VISIBLE else View.GONE
        }

    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }


}
