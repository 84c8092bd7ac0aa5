/*
 * Watches the default shared preferences while the activity exists and, once a non-blank auth
 * token is stored, starts MainActivity in a fresh task. saveUserAndShowMainActivity writes the
 * token and the user as JSON, and the listener reacts to that write. Navigation therefore follows
 * from the preference change, not from a direct call. The listener is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.caldevik.android.view.base

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager

import com.google.gson.Gson
import com.caldevik.android.model.User
import com.caldevik.android.view.mainview.MainActivity

open class BaseLogin : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        // The listener is kept in a field because the preference store holds listeners only
        // weakly; a lambda created inline here could be collected.
        sharedPref.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)

    }

    override fun onDestroy() {
        super.onDestroy()

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        // Removing it stops a token written after this activity is destroyed from starting
        // MainActivity through a dead context.
        sharedPref.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)
    }

    var onSharedPreferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {

            when (key) {
                // Open the main screen once an auth token has been stored
                "key_auth_token" -> if (!prefs?.getString(key, null).isNullOrBlank()) {
                    val intent = Intent(this@BaseLogin, MainActivity::class.java)
                    // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from
                    // MainActivity does not return to a login screen.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

                    startActivity(intent)
                }
            }
        }

    }

    fun saveUserAndShowMainActivity(access_token:String?,user: User?){

        val gson = Gson()
        val userJson = gson.toJson(user)

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)

        // A null or blank access_token leaves no usable key_auth_token, so the listener does not
        // navigate despite this method's name.
        sharedPref.edit().putString("key_auth_token",access_token)
                .putString("key_user",userJson.toString()).apply()

    }

}
