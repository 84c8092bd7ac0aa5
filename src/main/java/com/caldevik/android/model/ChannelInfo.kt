package com.caldevik.android.model

import com.google.gson.annotations.SerializedName

/**
 * The part of a chat channel's attributes that names its task and, once one takes it, its doctor.
 */
data class ChannelInfo(
    @SerializedName("sid")
    var sid: String? = null,
    @SerializedName("doctor")
    var doctor: Agent? = null
)
