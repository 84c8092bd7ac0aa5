/*
 * Mutable parcelable diagnosis record whose four string fields all default, so it can be built
 * with no arguments.
 */
package com.caldevik.android.model

import android.annotation.SuppressLint
import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class Diagnosis(
    var task_id: String = "",
    var objective: String = "",
    var subjective: String = "",
    var assessment: String = ""
) : Parcelable
