/*
 * Collects the patient registration form, hands it to RegistrationPresenter and reacts to its
 * callbacks. Both kinds of error dismiss the progress dialog and show an alert with only an OK
 * button. Success does not navigate directly. The token and the user JSON are written to the
 * default SharedPreferences, and the listener registered in onCreate sees the key_auth_token
 * write, sets FIRST_TIME and opens MainActivity. The listener is unregistered in onDestroy, so a
 * write that lands after that opens nothing.
 */
package com.caldevik.android.view.registration_patient_info

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import com.google.gson.Gson
import com.caldevik.android.R
import com.caldevik.android.model.User
import com.caldevik.android.view.base.BaseActivity
import com.caldevik.android.view.login.LoginActivity
import com.caldevik.android.view.mainview.MainActivity
import com.tsongkha.spinnerdatepicker.DatePickerDialog
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_registration_patient.*
import org.jetbrains.anko.alert

class RegistrationPatientInfoActivity : BaseActivity(), RegistrationMvpView,
    DatePickerDialog.OnDateSetListener {

    /**
     * attachView in onCreate gives this presenter the activity as its view, so the callbacks below
     * are only reached after onCreate has run.
     */
    private var mRegistrationPresenter = RegistrationPresenter()

    private val gson = Gson()

    /**
     * Held in a field so that the same instance is both registered and unregistered. The key check
     * means the key_user write from the same edit does nothing.
     */
    private var onSharedPreferenceChangeListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(sp: SharedPreferences?, key: String?) {
            if (key == "key_auth_token") {
                val ctx = this@RegistrationPatientInfoActivity
                val authToken =
                    PreferenceManager.getDefaultSharedPreferences(ctx)
                        .getString(key, "")
                // getString falls back to "" when the key is absent, for example after putString
                // with null removes it, so a missing or blank token leaves the user on this
                // screen.
                if (authToken.isNullOrBlank()) {
                    return
                }
                PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                    .putBoolean("FIRST_TIME", true)
                    .apply()

                finish()

                startActivity(Intent(ctx, MainActivity::class.java))

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration_patient)
        mRegistrationPresenter.attachView(this)

        txt_next.setOnClickListener {
            registerUser()
        }

        // Listen for SharedPreference changes
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)


        txt_birthday.setOnClickListener {

            showDatePicker()

        }
    }

    private fun registerUser() {

        // Nothing is sent and no progress dialog appears until the terms checkbox is ticked.
        if (checkbox_accept.isChecked) {
            // Validation failures and server replies come back through onError, onResponseError or
            // onRegistrationSuccessful, and each of those dismisses this dialog.
            showProgressDialog()

            // The birthday is sent as the text shown in txt_birthday, so it only carries a date
            // after onDateSet has filled it in.
            mRegistrationPresenter.registerUser(
                edt_first_name.text.toString(),
                edt_last_name.text.toString(),
                edt_email.text.toString(),
                edt_password.text.toString(),
                edt_confirm_password.text.toString(),
                edt_mobile_no.text.toString(),
                txt_birthday.text.toString(),
                spnr_gender.selectedItem.toString()
            )
        } else {
            showDialog("Please accept the Terms and Conditions to continue your registration.")
        }
    }

    /**
     * monthOfYear is zero-based, as Calendar expects. For example, 1990, 4, 9 becomes
     * "09/05/1990".
     */
    override fun onDateSet(view: com.tsongkha.spinnerdatepicker.DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val calendar = Calendar.getInstance()
        calendar.set(year, monthOfYear, dayOfMonth)

        val sdf = SimpleDateFormat("dd/MM/yyyy")
        val date = sdf.format(calendar.time)

        txt_birthday.text = date
    }

    override fun onDestroy() {
        super.onDestroy()
        // Don't forget to unregister the ChangeListener
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)
    }

    /**
     * Back goes to LoginActivity rather than to whatever screen was below this one.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    override fun onError(errorStringResource: Int) {
        dismissProgressDialog()

        showDialog(getString(errorStringResource))
    }

    override fun onResponseError(message: String) {
        dismissProgressDialog()
        showDialog(message)
    }

    /**
     * The presenter reads access_token from a response header, so it can be null. putString with
     * null removes the key, and the listener then finds it blank and does not navigate.
     */
    override fun onRegistrationSuccessful(access_token: String?, user: User?) {
        dismissProgressDialog()

        // Take note of this code block.
        // Setting your SharedPreferences saves the access_token and triggers onSharedPreferenceChanged
        //  in the onSharedPreferenceChangeListener. This is what should start the process of opening your app
        //  and not startActivity()
        val patientJson = gson.toJson(user)
        PreferenceManager.getDefaultSharedPreferences(this)
            .edit()
            .putString("key_auth_token", access_token)
            .putString("key_user", patientJson)
            .apply()

    }

    /**
     * The picker opens on today's date, and the chosen date comes back through onDateSet because
     * this activity is passed as the callback.
     */
    private fun showDatePicker() {

        val calendar = Calendar.getInstance()

        SpinnerDatePickerDialogBuilder()
            .context(this)
            .callback(this)
            .defaultDate(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            )
            .build()
            .show()

    }

    /**
     * This alert only informs. The OK button closes it and does nothing else.
     */
    private fun showDialog(message: String){
        alert(message) {
            positiveButton("OK") {  }
        }.show()
    }
}
