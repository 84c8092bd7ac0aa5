/*
 * Parcelable medication record whose fields all have defaults, so it can be built with no
 * arguments.
 */
package com.caldevik.android.model

import android.annotation.SuppressLint
import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class MedicationResp(
    val id: Int = 0,
    var concern: String = "",
    var date_issued: String = ""
) : Parcelable {
    /**
     * Recomputed on each read; having no backing field, it is not parceled.
     */
    val concernFormatted get() = "Concern: $concern"
}
