/*
 * Routes the app at launch. It reads the saved auth token from the default shared preferences and
 * opens the main screen when the token is present, otherwise the login screen. It then finishes
 * itself so that back navigation skips this screen.
 */
package com.caldevik.android.view.splash

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity

import com.caldevik.android.view.login.LoginActivity
import com.caldevik.android.view.mainview.MainActivity

class SplashActivity : AppCompatActivity() {

    // A stored auth token means the user is already logged in
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val authToken = sharedPreferences.getString("key_auth_token", null)

        // A null, empty or whitespace-only token counts as logged out and leads to login.
        val actIntent =
            (if (!authToken.isNullOrBlank())
                Intent(this, MainActivity::class.java)
            else
                Intent(this, LoginActivity::class.java))

        startActivity(actIntent); finish()
    }
}
