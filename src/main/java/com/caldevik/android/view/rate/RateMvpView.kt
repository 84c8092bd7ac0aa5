/*
 * Lets the rating presenter tell its view that the rating was saved.
 */
package com.caldevik.android.view.rate

import com.caldevik.android.view.base.MvpView

interface RateMvpView: MvpView {
    fun onRateCompleted()
}
