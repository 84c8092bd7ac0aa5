/*
 * A Gson adapter for String values that reads any JSON primitive as its string form and writes a
 * null String as an empty string rather than JSON null.
 */
package com.caldevik.android.service

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

class StringConverter : JsonDeserializer<String>, JsonSerializer<String> {


    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): String {

        // Numbers and booleans come back as text, e.g. 5 gives "5"; an object, array or JSON null
        // makes asJsonPrimitive throw.
        return json.asJsonPrimitive.asString


    }

    override fun serialize(src: String?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {

        return if (src == null) {
            JsonPrimitive("")
        } else {

            JsonPrimitive(src)
        }
    }
}
