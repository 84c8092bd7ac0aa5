/*
 * Optional hook for views that show an empty state; it does nothing unless overridden.
 */
package com.caldevik.android.view.base

interface EmptiableMvpView {
    fun onEmpty() {}
}
