/*
 * Creates UserViewModel instances backed by a UserDao for ViewModelProvider; a request for any
 * other class fails.
 */
package com.caldevik.android.view.di

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider

import com.belsara.caldevik_api.models.persistence.UserDao
import com.caldevik.android.view.login.UserViewModel

/**
 * Factory for creating [UserViewModel]
 */
class ViewModelFactory(private val dataSource: UserDao) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom passes for UserViewModel or any of its supertypes; all other classes
        // throw.
        if (!modelClass.isAssignableFrom(UserViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
        return UserViewModel(dataSource) as T
    }
}
