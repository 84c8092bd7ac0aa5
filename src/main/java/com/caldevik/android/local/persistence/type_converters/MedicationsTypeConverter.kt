/*
 * Converts a Medications list to and from a single JSON string with Gson, so Room can store the
 * whole list in one column.
 */
package com.caldevik.android.local.persistence.type_converters

import android.arch.persistence.room.TypeConverter

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.caldevik.android.model.Medications

class MedicationsTypeConverter {

    @TypeConverter
    fun fromMedicationsList(medications: List<Medications>?): String? {
        if (medications == null) {
            return null
        }
        val gson = Gson()
        val type = object : TypeToken<List<Medications>>() {}.type
        return gson.toJson(medications, type)
    }

    @TypeConverter
    fun toMedicationsList(medicationsJson: String?): List<Medications>? {
        if (medicationsJson == null) {
            return null
        }
        val gson = Gson()
        // The anonymous TypeToken subclass keeps the generic List<Medications> type at runtime, so
        // Gson builds Medications objects instead of untyped maps.
        val type = object : TypeToken<List<Medications>>() {}.type
        return gson.fromJson<List<Medications>>(medicationsJson, type)
    }
}
