/*
 * Consultation step where the user picks a preferred doctor gender before the consultation screen
 * opens. newInstance stores the ConsultationForm in the fragment arguments, and onCreateView reads
 * it back under the same key. A tap on the male or female image writes a short code into that form
 * and pushes ConsultFragment carrying the same form object. The back label closes the visible
 * fragment instead.
 */
package com.caldevik.android.view.consult

import android.content.ContentValues.TAG
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.caldevik.android.R
import com.caldevik.android.model.ConsultationForm
import com.caldevik.android.util.requireView
import com.caldevik.android.view.base.BaseFragment

class ConsultDoctorGenderPref : BaseFragment(), View.OnClickListener {

    override fun onRequestRefresh() {}
    companion object {
        /**
         * The key string must match the one used in onCreateView, or the form is read back as
         * null.
         */
        fun newInstance(consultationForm: ConsultationForm): ConsultDoctorGenderPref {
            val bundle = Bundle()
            bundle.putParcelable("com.caldevik.channel.form", consultationForm)

            val pref = ConsultDoctorGenderPref()
            pref.arguments = bundle
            return pref
        }
    }

    private var consultationForm: ConsultationForm? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_pre_consultation_form, container, false)
        // Next shares this fragment's onClick, but its id matches neither gender button, so it
        // falls into the else branch and does nothing.
        var nextBtn = view?.findViewById<TextView>(R.id.txt_next)
        nextBtn?.setOnClickListener(this)
        setBannerTitle(view, R.string.consult, R.string.gender_of_doctor)
        // Read here rather than in onClick, so the form is loaded before any button can be tapped.
        consultationForm = this@ConsultDoctorGenderPref.arguments?.getParcelable<ConsultationForm>("com.caldevik.channel.form")
        Log.e(TAG, "consultationForm: ${consultationForm}")

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.txt_back)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        closeVisibleFragment()
                    }

                })

        var maleBtn = requireView().findViewById<ImageView>(R.id.btn_male)
        maleBtn?.setOnClickListener(this)

        var femaleBtn = requireView().findViewById<ImageView>(R.id.btn_female)
        femaleBtn?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // The when is on the clicked view's id. A null view or any other id returns early, so
        // navigation happens only after a gender code has been set.
        when (v?.id) {
            R.id.btn_male ->  {
               consultationForm?.genderPref = "m"
            }
            R.id.btn_female ->  {
                consultationForm?.genderPref = "fm"
            }
            else -> return
        }

        // The same form instance is passed on, so genderPref and the earlier answers reach
        // ConsultFragment together.
        addChildFragment(ConsultFragment.newInstance(consultationForm), "consult")
    }
}
