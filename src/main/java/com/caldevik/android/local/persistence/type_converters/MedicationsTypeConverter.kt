package com.caldevik.android.local.persistence.type_converters

import android.arch.persistence.room.TypeConverter

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.caldevik.android.model.Medications

class MedicationsTypeConverter {

    /**
     * Room stores the whole list as one JSON text column using this pair of converters.
     */
    @TypeConverter
    fun fromMedicationsList(countryLang: List<Medications>?): String? {
        // A null list is stored as null, so null survives the round trip.
        if (countryLang == null) {
            return null
        }
        val gson = Gson()
        val type = object : TypeToken<List<Medications>>() {}.type
        return gson.toJson(countryLang, type)
    }

    @TypeConverter
    fun toMedicationsList(countryLangString: String?): List<Medications>? {
        if (countryLangString == null) {
            return null
        }
        val gson = Gson()
        // The TypeToken keeps the element type, so Gson builds Medications objects.
        val type = object : TypeToken<List<Medications>>() {}.type
        return gson.fromJson<List<Medications>>(countryLangString, type)
    }
}
