/*
 * Parcelable holder of per-field message lists for email, mobile_no and birthday, which toString
 * renders as three lines.
 */
package com.caldevik.android.model

import android.os.Parcelable

import com.caldevik.android.util.CommonUtils

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Errors(
    var email: List<String> = emptyList(),
    var mobile_no: List<String> = emptyList(),
    var birthday: List<String> = emptyList()
): Parcelable {
    override fun toString(): String {
        // Lines come out as email, birthday, mobile_no rather than in declaration order, and each
        // list keeps its line even when empty.
        return String.format("%s\n%s\n%s",
            CommonUtils.formatListToReadableString(email),
            CommonUtils.formatListToReadableString(birthday),
            CommonUtils.formatListToReadableString(mobile_no)
        )
    }
}
