/*
 * Shows a doctor's profile from an Agent passed in the fragment arguments. newInstance stores the
 * agent under "extra_agent", and onViewCreated reads it back to fill the header's picture, name
 * and specialization. It then sets the headlines of the summary and affiliation sections. The
 * click and refresh callbacks required by the base class and the listener are left empty.
 */
package com.caldevik.android.view.doctor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.caldevik.android.R
import com.caldevik.android.model.Agent
import com.caldevik.android.util.RecyclerItemClickListener
import com.caldevik.android.util.requireView
import com.caldevik.android.view.base.RecyleViewFragment

class DoctorProfileFragment : RecyleViewFragment() , RecyclerItemClickListener.OnItemClickListener{


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_doctor_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

       // The key must match the one in newInstance; if it is missing, agent is null and the header
       // is left unfilled while the rest still runs.
       val agent:Agent? = arguments?.getParcelable("extra_agent")

        agent?. let {
            // Using circleCrop as the default request option crops the picture to a circle.
            Glide.with(this)
                .applyDefaultRequestOptions(RequestOptions().circleCrop())
                .load(it.profile_pic)
                .into(requireView().findViewById<View>(R.id.item_doctor_header).findViewById<ImageView>(R.id.img_doctor))
            requireView().findViewById<View>(R.id.item_doctor_header).findViewById<TextView>(R.id.txt_doctor_name).text =it.fullName;
            requireView().findViewById<View>(R.id.item_doctor_header).findViewById<TextView>(R.id.txt_doctor_specialization).text =it.specializationFormatted;

        }
        // Both included sections use the same txt_headline id, so each lookup starts from its
        // include's root to reach the right view.
        requireView().findViewById<View>(R.id.item_professional_summary).findViewById<TextView>(R.id.txt_headline).text =getString(R.string.professional_summary)
        requireView().findViewById<View>(R.id.item_hospital_affiliation).findViewById<TextView>(R.id.txt_headline).text =getString(R.string.hospital_affiliations)

        initBackButton(view)

    }


    override fun onItemClick(view: View, position: Int) {

    }

    override fun onLongItemClick(view: View?, position: Int) {

    }

    override fun onRequestRefresh() {

    }

    override fun onRefresh() {

    }

    companion object
    {

        fun newInstance(agent: Agent): DoctorProfileFragment {
            val fragment = DoctorProfileFragment()
            val args = Bundle()
            args.putParcelable("extra_agent", agent)
            fragment.arguments = args
            return fragment
        }
    }
}
