/*
 * Describes a prescription that Room stores as a row of the prescription table, that Gson fills
 * from JSON, and that is Parcelable so it can be passed between components. The embedded agent and
 * diagnosis objects spread their fields into columns of that same row.
 */
package com.caldevik.android.model

import android.annotation.SuppressLint
import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Embedded
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

/**
 * Gson reads finished from the is_finished key, while Room keeps it in the finished column;
 * created_at has no ColumnInfo, so Room names its column after the property.
 */
@SuppressLint("ParcelCreator")
@Entity(tableName = "prescription")
@Parcelize
data class Prescription (
    @ColumnInfo(name = "id")
    @PrimaryKey
    var id: Int = 0,
    @ColumnInfo(name = "agent_id")
    var agent_id: String = "",
    @ColumnInfo(name = "prescription_created_at")
    var prescription_created_at: String = "",
    @SerializedName("created_at")
    var created_at: String = "",
    @ColumnInfo(name = "concern")
    var concern: String = "",
    @ColumnInfo(name = "status")
    var status: Int = 0,
    @Embedded
    var agent: Agent? = Agent(),
    @SerializedName("is_finished")
    @ColumnInfo(name="finished")
    var finished: Boolean = false,
    @Embedded
    var diagnosis: Diagnosis? = Diagnosis(),
    @ColumnInfo(name = "medications")
    var medication: List<Medications> = arrayListOf()
): Parcelable
