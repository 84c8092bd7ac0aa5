/*
 * Callback through which the details presenter hands a fetched activity to its view.
 */
package com.caldevik.android.view.history_details

import com.caldevik.android.model.UserActivities
import com.caldevik.android.view.base.MvpView

interface HistoryDetailsMvpView : MvpView {
    fun onLoadActivity(userActivity: UserActivities)
}
