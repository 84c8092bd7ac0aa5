/*
 * Lets SettlementPresenter report a completed settlement to its view.
 */
package com.caldevik.android.view.settlement

import com.caldevik.android.view.base.MvpView

interface SettlementMvpView : MvpView {
    fun onSettled()
}
