/*
 * Holds a voucher response's error text and its plain message text.
 */
package com.caldevik.android.model

data class Voucher(
    val error_message: String = "",
    val message: String = " "
)
