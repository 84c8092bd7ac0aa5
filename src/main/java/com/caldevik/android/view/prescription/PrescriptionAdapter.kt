/*
 * Binds a list of Prescription records to rows of item_prescription_doctor, one row per list
 * entry. onCreateViewHolder inflates a row, and its ViewHolder looks up the four TextViews once.
 * onBindViewHolder then fills them from the entry at that position, so getItemCount and binding
 * both read the list that setPrescriptions replaces.
 */
package com.caldevik.android.view.prescription

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.caldevik.android.R
import com.caldevik.android.model.Prescription

/**
 * Starts empty, so the list shows nothing until setPrescriptions is called.
 */
class PrescriptionAdapter : RecyclerView.Adapter<PrescriptionAdapter.ViewHolder>() {
    private var prescriptions = ArrayList<Prescription>()

    override fun getItemCount(): Int {
        return prescriptions.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val prescription = prescriptions[position]

        holder.txtConcern.text = prescription.concern
        holder.txtDate.text = prescription.prescription_created_at
        // agent is nullable, and when it is null the safe call yields null for both the doctor
        // name and the specialization text.
        holder.txtDocName.text = prescription.agent?.fullName
        holder.txtDocSpec.text = prescription.agent?.specializationFormatted
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_prescription_doctor, parent, false)
        return ViewHolder(v)
    }

    fun setPrescriptions(prescriptions: ArrayList<Prescription>) {
        // Keeps the caller's list itself, so later changes the caller makes to that list are read
        // here too.
        this.prescriptions = prescriptions
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * The !! makes creating a row throw if the inflated layout lacks any of these ids.
         */
        val txtConcern = v.findViewById<TextView>(R.id.txt_presc_concern)!!
        val txtDate = v.findViewById<TextView>(R.id.txt_presc_date)!!
        val txtDocName = v.findViewById<TextView>(R.id.txt_presc_doctor)!!
        val txtDocSpec = v.findViewById<TextView>(R.id.txt_presc_doc_spec)!!
    }
}
