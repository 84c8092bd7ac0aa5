/*
 * Builds a ViewModelFactory by getting the UserDao from the app database and passing it in; each
 * call returns a new factory.
 */
package com.caldevik.android.view.di

import android.content.Context

import com.belsara.caldevik_api.models.persistence.AppDatabase
import com.belsara.caldevik_api.models.persistence.UserDao

/**
 * Enables injection of data sources.
 */
object Injection {
    private fun provideUserDataSource(context: Context): UserDao {
        // The !! throws if getInstance returns null.
        val database = AppDatabase.getInstance(context)!!
        return database.userDao()
    }

    fun provideViewModelFactory(context: Context): ViewModelFactory {
        val userDao = provideUserDataSource(context)
        return ViewModelFactory(userDao)
    }
}
