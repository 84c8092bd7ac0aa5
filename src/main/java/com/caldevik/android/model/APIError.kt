/*
 * Parcelable holder for an Errors value, defaulting to a fresh Errors().
 */
package com.caldevik.android.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class APIError(var errors: Errors = Errors()) : Parcelable
