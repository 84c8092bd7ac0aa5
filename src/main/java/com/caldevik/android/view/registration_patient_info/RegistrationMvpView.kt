/*
 * Callbacks a registration view receives: a server error message, or the access token and user on
 * success.
 */
package com.caldevik.android.view.registration_patient_info

import com.caldevik.android.model.User
import com.caldevik.android.view.base.MvpView

interface RegistrationMvpView : MvpView {

    fun onResponseError(message:String)

    fun onRegistrationSuccessful(access_token:String?, user: User?)
}
