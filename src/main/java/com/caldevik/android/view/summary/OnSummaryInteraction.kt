/*
 * Callback the hosting activity implements so the summary fragment can ask for the rating screen.
 */
package com.caldevik.android.view.summary

interface OnSummaryInteraction {
    fun onClickShowRate()
}
