/*
 * Lists medication history entries as checkable rows, followed by a free-text "others" row and a
 * clickable footer. Checkbox changes are written straight into each MedicationHistory, and the
 * others row stores its EditText in edt. getCheckedMedication later gathers the checked names plus
 * any typed text from both. Row and footer clicks go to the listener set with
 * setOnItemTagClickListener.
 */
package com.caldevik.android.view.prescription

import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.caldevik.android.R
import com.caldevik.android.util.RecyclerUtil

class MedicationHistoryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var itemTagClickListener: RecyclerUtil.ObjectClickListener? = null
    /**
     * Replacing the list does not notify the RecyclerView on its own; the caller has to trigger a
     * refresh.
     */
    var medicationHistories: ArrayList<MedicationHistory> = ArrayList<MedicationHistory>()
    /**
     * Holds the EditText of the most recently created others row; null until one is created.
     */
    var edt: EditText? = null

    fun getCheckedMedication(): List<String> {
        val medications = ArrayList<String>()
        for (m in medicationHistories) {
            if (m.checked) medications.add(m.name)
        }
        if (edt != null) {
            // Only an empty field is skipped; text made of spaces still counts as an entry.
            if (edt!!.text.toString().length != 0)
                medications.add(edt!!.text.toString())
        }
        Log.e(TAG, medications.toString())
        return medications
    }

    /**
     * Valid only for entry positions; the others and footer positions lie past the list's end and
     * throw.
     */
    fun getItem(position: Int): MedicationHistory {
        return medicationHistories[position]
    }

    override fun getItemViewType(position: Int): Int {
        // With 3 entries, positions 0 to 2 are entries, 3 is the others row and 4 the footer. An
        // empty list has one row, position 0, which equals the size and so is the others row, with
        // no footer.
        return when (position) {
            medicationHistories.size + 1 -> FOOTER_VIEW
            medicationHistories.size -> OTHER_VIEW
            else -> DEFAULT
        }
    }

    // one extra row for the "others" input and one for the footer
    override fun getItemCount(): Int {
        return if (medicationHistories.size == 0) 1 else medicationHistories.size + 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v: View
        val holder: RecyclerView.ViewHolder
        if (viewType == FOOTER_VIEW) {
            v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_footer, parent, false)
            holder = FooterViewHolder(v)
        } else if (viewType == OTHER_VIEW) {
            v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_others, parent, false)
            holder = OthersViewHolder(v)
        } else {
            v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_medical_history, parent, false)
            holder = ViewHolder(v)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder) {
            // Only entry positions get this holder type, so position is within the list here.
            val medicationHistory = medicationHistories[position]
            holder.txt_medication_history_name.text = medicationHistory.name
            // A recycled row still has its previous entry's listener, which must not hear this.
            holder.checkbox_medication.setOnCheckedChangeListener(null)
            holder.checkbox_medication.isChecked = medicationHistory.checked
            // Writing the state into the entry keeps it when the row is recycled, and it is what
            // getCheckedMedication reads.
            holder.checkbox_medication.setOnCheckedChangeListener { _, isChecked ->
                medicationHistory.checked = isChecked
            }
            holder.itemView.setOnClickListener {
                itemTagClickListener?.onItemClick(medicationHistory, position)
            }
        } else if (holder is FooterViewHolder) {
            holder.itemView.setOnClickListener {
                // The footer reports an empty string instead of an entry, along with its own
                // position.
                itemTagClickListener?.onItemClick("", position)
            }

        }


    }


    fun setOnItemTagClickListener(itemTagClickListener: RecyclerUtil.ObjectClickListener) {
        this.itemTagClickListener = itemTagClickListener
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val checkbox_medication: CheckBox
        val txt_medication_history_name: TextView

        init {
            checkbox_medication = v.findViewById(R.id.checkbox_medication)
            txt_medication_history_name = v.findViewById(R.id.txt_medication_history)
        }
    }

    inner class FooterViewHolder(v: View) : RecyclerView.ViewHolder(v)

    inner class OthersViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        init {
            edt = v.findViewById(R.id.edt_others)
        }

    }

    /**
     * As a data class, two entries with the same name and check state compare equal.
     */
    data class MedicationHistory(
        val name: String,
        var checked: Boolean
    ) {
        fun toggleSelect() {
            checked = !checked
        }
    }

    companion object {

        val FOOTER_VIEW = 1
        val OTHER_VIEW = 2
        val DEFAULT: Int = 3
        val TAG = MedicationHistory::class.java.simpleName
    }
}
