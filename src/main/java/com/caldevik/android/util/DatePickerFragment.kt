/*
 * Date picker dialog that opens on today's date and passes the selection to the listener stored in
 * onDateSet.
 */
package com.caldevik.android.util

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.support.v4.app.DialogFragment
import com.caldevik.android.R
import java.util.Calendar

class DatePickerFragment : DialogFragment() {

    /**
     * Must be set, directly or through setCallBack, before the dialog is created, because
     * onCreateDialog reads it only at that point.
     */
    var onDateSet: DatePickerDialog.OnDateSetListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val today = Calendar.getInstance()
        val year = today.get(Calendar.YEAR)
        val month = today.get(Calendar.MONTH)
        val day = today.get(Calendar.DAY_OF_MONTH)
        // Lollipop and later get the app's picker style; older versions use the default theme.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DatePickerDialog(activity, R.style.style_date_picker_dialog, onDateSet, year, month, day)
        } else DatePickerDialog(activity, onDateSet, year, month, day)
    }


    fun setCallBack(onDate: DatePickerDialog.OnDateSetListener) {
        onDateSet = onDate
    }
}
