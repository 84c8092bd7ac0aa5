/*
 * Mutable record holding a title, a creation date string and body text.
 */
package com.caldevik.android.model

data class History(
    var title: String,
    var date_created: String,
    var body: String
)
