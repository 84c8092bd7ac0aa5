/*
 * Plain immutable pair of message and error strings, neither nullable.
 */
package com.caldevik.android.model

data class DefaultResponse(val message:String, val error: String)
