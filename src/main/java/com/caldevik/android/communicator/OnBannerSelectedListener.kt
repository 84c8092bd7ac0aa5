/*
 * Callback for a back press on a banner.
 */
package com.caldevik.android.communicator

interface OnBannerSelectedListener {
    fun onBannerBackButtonPressed()
}
