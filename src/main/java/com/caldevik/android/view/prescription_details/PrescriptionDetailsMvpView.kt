/*
 * Declares what the prescription details screen handles: the loaded prescription, agent and
 * medication data, local medication saves and loads, a claimed prescription, and the result of
 * emailing it.
 */
package com.caldevik.android.view.prescription_details

import com.caldevik.android.model.Agent
import com.caldevik.android.model.Medications
import com.caldevik.android.model.Prescription
import com.caldevik.android.view.base.MvpView

/**
 * Callbacks the presenter invokes on the main thread.
 */
interface PrescriptionDetailsMvpView : MvpView {
    fun onLoadPrescription(prescription:Prescription)
    fun onLoadSavedMedications(medications: List<Medications>)
    fun onSaveAgent(agent: Agent)
    fun onLoadAgent(agent: Agent)
    fun onSaveMedications(medications: Medications)
    fun onLoadMedication(medications: List<Medications>)
    fun onPrescriptionClaimed()
    /**
     * The presenter passes message only once it equals the exact success text, so it is not null
     * when called from there.
     */
    fun onEmailSent(message: String?)
}
