/*
 * View contract for receiving a fetched call token; errors come through the inherited MvpView
 * callbacks.
 */
package com.caldevik.android.view.call

import com.caldevik.android.model.CallToken
import com.caldevik.android.view.base.MvpView

interface CallMvpView : MvpView {

    fun onCreateToken(callToken: CallToken?)

}
