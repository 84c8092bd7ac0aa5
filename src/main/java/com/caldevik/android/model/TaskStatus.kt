/*
 * A Parcelable pair of an integer completion value and a reason.
 */
package com.caldevik.android.model

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Both fields have defaults, so TaskStatus() gives zero and an empty string.
 */
@SuppressLint("ParcelCreator")
@Parcelize
data class TaskStatus (
        var is_completed:Int? = 0,

        var reason:String? = ""
): Parcelable
