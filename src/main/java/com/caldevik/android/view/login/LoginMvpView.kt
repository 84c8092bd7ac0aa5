/*
 * Callbacks through which the login presenter reports success, completion and failure to its
 * screen.
 */
package com.caldevik.android.view.login

import com.caldevik.android.model.User
import com.caldevik.android.view.base.MvpView

interface LoginMvpView : MvpView {

    fun onLoginSuccessful(access_token: String?, user: User?)
    fun onCompleteLogin()
    fun onLoginFailed(errorMessage: String)

}
