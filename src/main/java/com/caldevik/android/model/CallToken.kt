package com.caldevik.android.model

/**
 * The voice client's capability token from clientoutgoingtoken.
 */
data class CallToken(var token: String? = null)
