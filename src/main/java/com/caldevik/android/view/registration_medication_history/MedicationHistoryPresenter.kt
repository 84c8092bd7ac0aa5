/*
 * Supplies the medical-history list to the attached view. getSpecialConditions checks that a view
 * is attached. It then calls onLoadMedicationHistoryList synchronously with nine items built by
 * TestFactory.generateMedicationHistory. detachView also disposes the presenter's
 * CompositeDisposable.
 */
package com.caldevik.android.view.registration_medication_history

import com.caldevik.android.util.TestFactory
import com.caldevik.android.view.base.BasePresenter
import com.caldevik.android.view.registration.MedicationHistoryMvpView
import com.caldevik.android.view.registration_patient_info.RegistrationPresenter

import io.reactivex.disposables.CompositeDisposable

class MedicationHistoryPresenter: BasePresenter<MedicationHistoryMvpView>() {

    private val compositeDisposable = CompositeDisposable()

    override fun detachView() {
        super.detachView()
        compositeDisposable.dispose()
    }
    fun getSpecialConditions(){
        checkViewAttached()
        mvpView?.onLoadMedicationHistoryList(TestFactory.generateMedicationHistory(9))
    }

    companion object {
        private val TAG = RegistrationPresenter::class.java.simpleName
    }
}
