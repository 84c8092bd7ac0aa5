/*
 * Success callbacks for unsubscribe and logout; onDeviceIdDeleted defaults empty.
 */
package com.caldevik.android.view.account_settings

import com.caldevik.android.view.base.MvpView

interface UnsubscribeMvpView : MvpView {

    fun onUnsubscribe()

    fun onDeviceIdDeleted(){}
}
