package com.caldevik.android.util

import com.caldevik.android.view.consult.ComplaintAdapter
import com.caldevik.android.view.prescription.MedicationHistoryAdapter

/**
 * The fixed lists that the forms offer: complaints for a consultation and medical conditions.
 */
object TestFactory {

    private val complaints = listOf("Fever", "Cough and colds", "Headache", "Stomach ache", "Skin rash", "Others")

    private val conditions = listOf("Asthma", "Diabetes", "Hypertension", "Heart disease", "Allergies",
        "Arthritis", "Kidney disease", "Thyroid disorder", "Cancer")

    fun generateComplaint(): List<ComplaintAdapter.Complaint> =
        complaints.mapIndexed { index, name -> ComplaintAdapter.Complaint("${index + 1}", name) }

    /**
     * The first count conditions, none checked.
     */
    fun generateMedicationHistory(count: Int): ArrayList<MedicationHistoryAdapter.MedicationHistory> =
        ArrayList(conditions.take(count).map { MedicationHistoryAdapter.MedicationHistory(it, false) })
}
