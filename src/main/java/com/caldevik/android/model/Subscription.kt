/*
 * A subscription plan record mapped by Gson, with every field nullable so that missing JSON keys
 * leave nulls instead of failing.
 */
package com.caldevik.android.model

import com.google.gson.annotations.SerializedName

/**
 * Counts and price arrive as strings and must be parsed before any arithmetic, and created_at
 * reads the agent_created_at key.
 */
data class Subscription(


    @SerializedName("id")
    var id:Int?,

    @SerializedName("type")
    var type:String?,

    @SerializedName("duration")
    var duration:String?,

    @SerializedName("no_of_calls")
    var no_of_calls:String?,

    @SerializedName("no_of_chats")
    var no_of_chats:String?,

    @SerializedName("price")
    var price:String?,

    @SerializedName("agent_created_at")
    var created_at:String?,

    @SerializedName("updated_at")
    var updated_at:String?
)
