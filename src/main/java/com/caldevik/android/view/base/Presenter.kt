/*
 * Presenter lifecycle; `in` lets a presenter of a broader view type serve a narrower one.
 */
package com.caldevik.android.view.base

interface Presenter<in V> {
    fun attachView(mvpView: V)

    fun detachView()
}
