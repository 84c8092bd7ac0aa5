/*
 * Mutable parcelable consultation request; name may be null, while description and consultForSelf
 * have no defaults and must be supplied.
 */
package com.caldevik.android.model

import android.annotation.SuppressLint
import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class ConsultationForm(
    var channelSid: String = "",
    var genderPref: String = "m",
    var gender: String = "",
    var birthday: String = "",
    var name: String?,
    var description: String,
    var queueToken: String? = "",
    var fromRestore: Boolean = false,
    var consultForSelf: String
) : Parcelable
