/*
 * View contract that receives the medical-history items to show as
 * MedicationHistoryAdapter.MedicationHistory objects.
 */
package com.caldevik.android.view.registration

import com.caldevik.android.view.base.MvpView
import com.caldevik.android.view.prescription.MedicationHistoryAdapter

interface MedicationHistoryMvpView : MvpView {

    fun onLoadMedicationHistoryList(medicationHistories: java.util.ArrayList<MedicationHistoryAdapter.MedicationHistory>)
}
