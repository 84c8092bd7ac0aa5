/*
 * Gson maps the JSON key queue_token onto this single token string.
 */
package com.caldevik.android.model

import com.google.gson.annotations.SerializedName

data class QueueToken(

    @SerializedName("queue_token")
    var queue_token:String
)
