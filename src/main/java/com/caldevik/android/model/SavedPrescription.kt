/*
 * A Room entity for the saved_prescription table that is also Parcelable, so a stored row can be
 * passed between Android components as one object.
 */
package com.caldevik.android.model

import android.annotation.SuppressLint
import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * The id stays null until Room inserts the row and generates the key, and medications default to
 * an empty list.
 */
@SuppressLint("ParcelCreator")
@Entity(tableName = "saved_prescription")
@Parcelize
data class SavedPrescription(

        @PrimaryKey(autoGenerate = true)
        @ColumnInfo(name = "id")
        var id:Int? = null,

        @ColumnInfo(name = "concern")
        var concern:String,

        @ColumnInfo(name = "medications")
        var medication:List<Medications> = emptyList(),

        @ColumnInfo(name = "agent_created_at")
        var created_at:String = ""
):Parcelable
