/*
 * Robolectric tests of what launching the app leads to: with no stored session the chain of
 * started activities ends on the login screen, and with a stored token and user it ends on
 * MainActivity, whose five bottom tabs each show their own fragment.
 */
package com.caldevik.android

import android.preference.PreferenceManager
import android.support.v4.view.ViewPager
import com.caldevik.android.model.User
import com.caldevik.android.view.consult.ConsultFormFragment
import com.caldevik.android.view.history.HistoryListFragment
import com.caldevik.android.view.home.HomeFragment
import com.caldevik.android.view.login.LoginActivity
import com.caldevik.android.view.mainview.MainActivity
import com.caldevik.android.view.prescription.PrescriptionFragment
import com.caldevik.android.view.profile.ProfileFragment
import com.caldevik.android.view.widget.BottomTabLayout
import com.caldevik.android.view.widget.SmartFragmentStatePagerAdapter
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun withoutAStoredTokenTheLoginScreenShows() {
        val activity = AppRunner.launch()
        assertTrue(activity is LoginActivity)
        // The screen dump is the failure message, so a failing run shows what the activity
        // displayed.
        assertTrue(AppRunner.screen(activity), AppRunner.screen(activity).contains("Register"))
    }

    @Test
    fun withAStoredTokenTheMainScreenShowsAndEachTabOpensItsFragment() {
        val email = TestBackend.email()
        // Stores the session under the preference keys that AppRunner.signIn writes, but with a
        // User built locally instead of one fetched from the backend.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("key_auth_token", TestBackend.register(email))
            .putString("key_user", Gson().toJson(User(email = email, first_name = "Ana")))
            .commit()
        val activity = AppRunner.launch() as MainActivity

        val tabs = activity.findViewById<BottomTabLayout>(R.id.bottom_tab_layout)
        val pager = activity.findViewById<ViewPager>(R.id.viewpager_main)
        val expected = listOf(HomeFragment::class.java, ProfileFragment::class.java, ConsultFormFragment::class.java,
            HistoryListFragment::class.java, PrescriptionFragment::class.java)
        // Walks positions 4 down to 0, so every click selects a different page from the one before
        // it.
        for ((position, type) in expected.withIndex().reversed()) {
            tabs.getChildAt(position).performClick()
            AppRunner.idle()
            assertEquals(position, pager.currentItem)
            // The adapter holds only fragments whose pages are instantiated, so the non-null
            // assertion also checks that the tab's page exists.
            val fragment = (pager.adapter as SmartFragmentStatePagerAdapter).getRegisteredFragment(position)!!
            assertEquals(type, fragment.javaClass)
            assertTrue(fragment.isResumed && fragment.view!!.isShown)
        }
    }
}
