/*
 * Gson-mapped pair of an update type string and its channel info.
 */
package com.caldevik.android.model

import com.google.gson.annotations.SerializedName

data class ChannelUpdate(
    var type : String = "",
    @SerializedName("channelInfo")
    var channelInfo: ChannelInfo =
        ChannelInfo()
)
