package com.caldevik.android.util

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

object UtilsHelper {

    /**
     * Runs block only when both values are non-null.
     */
    fun <T1, T2> ifNotNull(a: T1?, b: T2?, block: (T1, T2) -> Unit) {
        if (a != null && b != null) block(a, b)
    }

    /**
     * Runs block only when all three values are non-null, and returns its result; null otherwise.
     */
    fun <T1, T2, T3, R> safeLet(a: T1?, b: T2?, c: T3?, block: (T1, T2, T3) -> R): R? =
        if (a != null && b != null && c != null) block(a, b, c) else null

    fun hideSoftKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
