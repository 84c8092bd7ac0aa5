/*
 * Callbacks a prescription presenter sends to its view, on top of the empty-state and base
 * contracts; the empty default bodies let implementers override only what they use.
 */
package com.caldevik.android.view.prescription

import com.caldevik.android.model.Prescription
import com.caldevik.android.view.base.EmptiableMvpView
import com.caldevik.android.view.base.MvpView

interface PrescriptionMvpView : EmptiableMvpView, MvpView {
    fun onLoadPrescription(prescription: Prescription?) {}
    fun onLoadPrescriptions(prescriptions: List<Prescription>) {}
    fun onLoadSavedPrescription(prescriptions: List<Prescription>) {}
    fun onSavePrescription(prescription: Prescription) {}
}
