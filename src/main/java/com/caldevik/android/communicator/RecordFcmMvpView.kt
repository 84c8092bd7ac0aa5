package com.caldevik.android.communicator

import com.caldevik.android.view.base.MvpView

/**
 * View that is told when the FCM key has been recorded.
 */
interface RecordFcmMvpView: MvpView {
    /**
     * Called once the backend accepts the key with a non-null body.
     */
    fun onSaveFcmKey()
}
