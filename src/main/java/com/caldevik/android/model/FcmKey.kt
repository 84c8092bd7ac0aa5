/*
 * Immutable pairing of a key string with the device identifier it belongs to.
 */
package com.caldevik.android.model

data class FcmKey(
    val key: String,
    val deviceId: String
)
