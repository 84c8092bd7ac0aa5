/*
 * Parcelable Agent profile whose fields all default to empty strings, plus two computed display
 * properties.
 */
package com.caldevik.android.model

import android.annotation.SuppressLint
import android.os.Parcelable

import com.caldevik.android.util.capitalize

import kotlinx.android.parcel.Parcelize

@Parcelize
@SuppressLint("ParcelCreator")
data class Agent(
        var name:String = "",
        var username:String = "",
        var profile_pic: String = "",
        var specialization:String = "",
        var agent_created_at:String = "",
        var sid:String = "",
        var license_no:String = "",
        var middle_name:String = "",
        var last_name:String = "",
        var gender:String = ""
        ):Parcelable{

    /**
     * Joins name and last_name with one space, passes that through the capitalize extension, then
     * appends " M.D."; recomputed on each read.
     */
    val fullName:String get() = "${(name + " " + last_name).capitalize()} M.D."

    val specializationFormatted:String get() = "Attending Physician"

}
