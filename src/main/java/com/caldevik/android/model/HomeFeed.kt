/*
 * Feed entry: type string defaulting to empty, nullable news and activity, required medication.
 */
package com.caldevik.android.model

data class HomeFeed(
    var type: String? = "",
    var news: News?,
    var activity: UserActivities?,
    var medication: MedicationResp
)
