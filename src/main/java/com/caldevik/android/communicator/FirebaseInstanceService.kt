/*
 * Reacts to a refreshed Firebase instance token by sending it, along with a device id from
 * CommonUtils.genId, to the server through RecordFcmPresenter. It only logs the outcome it is
 * called back with.
 */
package com.caldevik.android.communicator

import android.support.annotation.StringRes
import android.util.Log

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import com.caldevik.android.model.FcmKey
import com.caldevik.android.util.CommonUtils

class FirebaseInstanceService : FirebaseInstanceIdService(), RecordFcmMvpView {
    companion object {
        val TAG = "FirebaseInstanceService"
    }

    private val recordMvpPresenter: RecordFcmPresenter by lazy {
        RecordFcmPresenter()
    }

    override fun onError(@StringRes errorStringResource: Int) {
        Log.e(TAG, "fcm failed to save")
    }

    override fun onSaveFcmKey() {
        Log.e(TAG, "fcm saved")
    }

    override fun onTokenRefresh() {
        super.onTokenRefresh()
        val refreshedToken = FirebaseInstanceId.getInstance().token
        val deviceId = CommonUtils.genId(this)

        // The presenter checks for an attached view before recording, so attachView must come
        // first.
        recordMvpPresenter.attachView(this)
        recordMvpPresenter.recordFcmKey(FcmKey(refreshedToken!!, deviceId))


    }
}
