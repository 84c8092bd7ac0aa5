/*
 * Shows a checkable medical-history list and hands the checked names on when the footer is tapped.
 * onCreate attaches both presenters, reads the launch extras and sets up the list. It then asks
 * MedicationHistoryPresenter for items, which arrive synchronously in onLoadMedicationHistoryList,
 * where earlier choices are pre-checked. On the footer tap, the registration path updates the
 * profile through ProfilePresenter and closes in onUserEdited. The other path returns the names to
 * the caller with setResult. Both presenters are detached in onDestroy.
 */
package com.caldevik.android.view.registration_medication_history

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView

import com.caldevik.android.R
import com.caldevik.android.model.User
import com.caldevik.android.util.RecyclerUtil
import com.caldevik.android.view.base.BaseActivity
import com.caldevik.android.view.prescription.MedicationHistoryAdapter
import com.caldevik.android.view.prescription_details.ProfileMvpView
import com.caldevik.android.view.profile.ProfilePresenter
import com.caldevik.android.view.registration.MedicationHistoryMvpView
import com.caldevik.android.view.widget.RecyclerViewMargin

import org.jetbrains.anko.alert

class RegistrationMedicalHistory : BaseActivity(), RecyclerUtil.ObjectClickListener, ProfileMvpView
        , MedicationHistoryMvpView {

    private val TAG = RegistrationMedicalHistory::class.java.simpleName
    private val medicalHistoryAdapter = MedicationHistoryAdapter()

    private lateinit var medicalHistoryPresenter: MedicationHistoryPresenter
    private lateinit var profilePresenter: ProfilePresenter

    // Defaults to true, so a launch without extras takes the profile-update path when the footer
    // is tapped.
    private var isFromRegistration: Boolean = true
    // Names chosen earlier; they are used only to pre-check matching items when the list loads.
    private var specialConditions: ArrayList<String> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration_medical_history)

        medicalHistoryPresenter = MedicationHistoryPresenter()
        medicalHistoryPresenter.attachView(this)

        profilePresenter = ProfilePresenter()
        profilePresenter.attachView(this)
        // This has to run before getSpecialConditions, because the list is delivered synchronously
        // and reads specialConditions right away.
        intent?.extras?.let {
            isFromRegistration = it.getBoolean("extra_from_reg", true)
            it.getStringArrayList("extra_medication_histories")?.let {
                specialConditions = it
            }
        }


        initViews()
        medicalHistoryPresenter.getSpecialConditions()

    }

    override fun onDestroy() {
        super.onDestroy()
        medicalHistoryPresenter.detachView()
        profilePresenter.detachView()
    }

    fun initViews() {
        val displayMetrics = resources.displayMetrics
        // A quarter of the screen width, for example 270 px on a 1080 px wide screen.
        val marginTop = (displayMetrics.widthPixels * 0.25).toInt()

        findViewById<RecyclerView>(R.id.recycleview_medication_history)?.addItemDecoration(RecyclerViewMargin(1,
                marginTop, 4, 0, 4))

        val linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycleview_medication_history)?.layoutManager = linearLayoutManager

        findViewById<RecyclerView>(R.id.recycleview_medication_history)?.adapter = medicalHistoryAdapter
        // Clicks come back to this activity through onItemClick.
        medicalHistoryAdapter.setOnItemTagClickListener(this)



        findViewById<TextView>(R.id.item_header_text).text = getString(R.string.medical_history)
    }

    override fun onTapSeeAll() {

    }

    override fun onUserLoaded(user: User?) {
        super.onUserLoaded(user)
    }


    override fun showEditProfile() {
        super.showEditProfile()
    }

    // Reached after updateUserInfo succeeds. A null user skips saving, but the screen still
    // closes.
    override fun onUserEdited(user: User?) {

        user?.let {
            saveUser(it)
        }
        finish()
    }

    // Dispatches on the view type at the tapped position. The footer ends the screen, and a
    // DEFAULT row flips its own checked state and redraws only that row. Any other type is
    // ignored.
    override fun onItemClick(obj: Any, position: Int) {
        if (MedicationHistoryAdapter.FOOTER_VIEW == medicalHistoryAdapter.getItemViewType(position)) {

            if (isFromRegistration) {
                // The screen is closed later, from onUserEdited, not here.
                profilePresenter.updateUserInfo(user, medicalHistoryAdapter.getCheckedMedication())
            } else {
                val intent = Intent()
                // The checked names are copied into a new ArrayList because
                // putStringArrayListExtra accepts only an ArrayList.
                intent.putStringArrayListExtra("extra_medication_histories", ArrayList(medicalHistoryAdapter.getCheckedMedication()))
                setResult(Activity.RESULT_OK, intent)
                finish()
            }

        } else if (medicalHistoryAdapter.getItemViewType(position) == MedicationHistoryAdapter.DEFAULT) {
            val medication = medicalHistoryAdapter.getItem(position)
            medication.toggleSelect()

            medicalHistoryAdapter.notifyItemChanged(position)
        }
    }

    override fun onCheckChanged(obj: Any, checked: Boolean) {

    }

    // Each earlier name checks only the first item with an equal name, and names with no match are
    // ignored. For example, with specialConditions ["Asthma"], only the first item named "Asthma"
    // starts out checked.
    override fun onLoadMedicationHistoryList(medicationHistories: java.util.ArrayList<MedicationHistoryAdapter.MedicationHistory>) {
        if (specialConditions.isNotEmpty()) {
            specialConditions.forEach {
                medicationHistories.firstOrNull { medication ->
                    medication.name == it
                }?.checked = true
            }
        }
        medicalHistoryAdapter.medicationHistories = medicationHistories
        medicalHistoryAdapter.notifyDataSetChanged()
    }

    // The error arrives as a string resource id and is shown in a one-button alert.
    override fun onError(errorStringResource: Int) {
        val errorMessage = getString(errorStringResource)
        alert(errorMessage, "Something went wrong")
        {
            positiveButton("OK") {}
        }.show()


    }
}
