/*
 * Stand-in for SpinnerDatePicker (com.tsongkha.spinnerdatepicker), which no registry serves: the
 * framework date picker in its spinner mode, in a dialog.
 */
package com.tsongkha.spinnerdatepicker;

import android.content.Context;
import android.view.ContextThemeWrapper;

/**
 * Holo's date picker style shows spinners rather than a calendar.
 */
public class DatePicker extends android.widget.DatePicker {
    public DatePicker(Context context) {
        super(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
        setCalendarViewShown(false);
    }
}
