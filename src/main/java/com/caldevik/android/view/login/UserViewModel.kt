/*
 * ViewModel over UserDao: reads return the DAO's Flowable directly, while writes are wrapped in
 * Completables.
 */
package com.caldevik.android.view.login

import android.arch.lifecycle.ViewModel
import com.belsara.caldevik_api.models.persistence.UserDao
import com.caldevik.android.model.User
import io.reactivex.Completable
import io.reactivex.Flowable

class UserViewModel internal constructor(private val dataSource: UserDao) : ViewModel() {


    fun getUser(name: String): Flowable<User> {
        return dataSource.getUserByUserName(name)
    }

    fun insertUser(user: User): Completable {
        // fromAction defers the DAO insert until subscription and runs it again on each subscribe,
        // on whatever scheduler the caller subscribes on.
        return Completable.fromAction({ dataSource.insertUser(user) })

    }

    // Completes without touching the data source.
    fun insertUser(userName: String, email: String, created_at: String, updated_at: String): Completable {
        return Completable.fromAction({ })

    }

    // Completes without touching the data source.
    fun updateUserName(userName: String): Completable {
        return Completable.fromAction({ })
    }


    companion object {
        const val USER_ID = "1"
    }
}
