/*
 * Profile screen callbacks; of these three, only onUserEdited has no default body, so implementers
 * must supply it.
 */
package com.caldevik.android.view.prescription_details

import com.caldevik.android.model.User
import com.caldevik.android.view.base.MvpView

interface ProfileMvpView : MvpView {
    fun onUserLoaded(user: User?){}
    fun onUserEdited(user: User?)
    fun showEditProfile(){}
}
