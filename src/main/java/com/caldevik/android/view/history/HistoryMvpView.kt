/*
 * Adds a callback to the emptiable MVP view contract that receives the fetched user activities.
 */
package com.caldevik.android.view.history

import com.caldevik.android.model.UserActivities
import com.caldevik.android.view.base.EmptiableMvpView
import com.caldevik.android.view.base.MvpView

interface HistoryMvpView : EmptiableMvpView, MvpView {
    fun onLoadHistory(userActivities: List<UserActivities>)
}
