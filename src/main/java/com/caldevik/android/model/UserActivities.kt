/*
 * Holds one user activity record that can be parcelled between Android components. Its snake_case
 * names match the serialized keys, and diagnosis alone has no default, so callers must pass it.
 */
package com.caldevik.android.model

import android.annotation.SuppressLint
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class UserActivities(
    var date_completed: String? = "",
    var id: Int = 0,
    var type: String? = "",
    var created_at: String? = "",
    var is_completed: Int? = 0,
    @SerializedName("diagnosis")
    var diagnosis: Diagnosis?,
    var medication: MedicationResp? = MedicationResp(),
    var task_status: TaskStatus? = TaskStatus(),
    var agent: Agent? = Agent()
) : Parcelable
