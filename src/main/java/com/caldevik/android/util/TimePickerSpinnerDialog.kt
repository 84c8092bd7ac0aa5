package com.caldevik.android.util

import android.app.TimePickerDialog
import android.content.Context

/**
 * The framework's time picker dialog; a Holo theme gives it its spinners.
 */
class TimePickerSpinnerDialog(context: Context?, themeResId: Int, listener: TimePickerDialog.OnTimeSetListener,
                              hourOfDay: Int, minute: Int, is24HourView: Boolean) :
    TimePickerDialog(context, themeResId, listener, hourOfDay, minute, is24HourView)
