/*
 * Room entity for the "medications" table, made Parcelable by the Parcelize plugin so a row can be
 * stored and passed between Android components. Every property has a default, so an instance built
 * with no arguments has a null id and empty fields. Two helpers join stored fields into strings.
 */
package com.caldevik.android.model

import android.annotation.SuppressLint
import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the CREATOR field, so this silences the lint warning about its absence.
 */
@SuppressLint("ParcelCreator")
@Entity(tableName = "medications")
@Parcelize
data class Medications(
        @PrimaryKey
        @ColumnInfo(name="id")
        var id: Int? = null,

        @ColumnInfo(name="description")
        var description : String?="",

        @ColumnInfo(name = "agent_created_at")
        var created_at: String="",

        @ColumnInfo(name = "dosage")
        var dosage: String="",

        @ColumnInfo(name = "instruction")
        var instruction: String="",

        @ColumnInfo(name = "purpose")
        var purpose: String="",

        @ColumnInfo(name = "quantity")
        var quantity: String="",

        @ColumnInfo(name = "alarm_time")
        var alarmTime:String= "",

        @ColumnInfo(name = "cms_medicine_id")
        var cms_medicine_id: Int =0,

        @ColumnInfo(name ="prescription_id")
        var prescription_id : Int =0,


        @ColumnInfo(name = "brand_name")
        var brand_name: String ="",

        @ColumnInfo(name = "generic_name")
        var generic_name: String ="",

        @ColumnInfo(name = "form")
        var form: String ="",

        @ColumnInfo(name = "container")
        var container: String? =""
) : Parcelable{

    /**
     * Appending instruction to an empty literal returns the instruction text unchanged.
     */
    fun toDetails(): String {
        return "" + instruction
    }

    /**
     * With form "Tablet", quantity "2", brand_name "A", generic_name "B" and dosage "5mg", this
     * gives "Tablet - 2 A B 5mg". An empty field leaves a double space.
     */
    fun toTitle() : String{
        return form+" - "+quantity+" "+brand_name+" "+generic_name+" "+dosage
    }
}
