/*
 * Supplies the five pages of the bottom-navigation pager, building a new fragment each time the
 * adapter is asked for a position.
 */
package com.caldevik.android.view.mainview

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager

import com.caldevik.android.view.consult.ConsultFormFragment
import com.caldevik.android.view.history.HistoryListFragment
import com.caldevik.android.view.home.HomeFragment
import com.caldevik.android.view.prescription.PrescriptionFragment
import com.caldevik.android.view.profile.ProfileFragment
import com.caldevik.android.view.widget.SmartFragmentStatePagerAdapter

class BottomNavigationAdapter(fragmentManager: FragmentManager) : SmartFragmentStatePagerAdapter(fragmentManager) {
    override fun getCount(): Int {
        // Must equal the number of branches in getItem, or the pager asks for positions that have
        // no page.
        return NUM_ITEMS
    }

    /**
     * Positions 0 to 4 give home, profile, consult form, history and prescriptions. Any other
     * position falls through to an empty Fragment instead of throwing.
     */
    override fun getItem(position: Int): Fragment {
        when (position) {
            0 -> return HomeFragment()
            1 -> return ProfileFragment()
            2 -> return ConsultFormFragment()
            3 -> return HistoryListFragment()
            4 -> return PrescriptionFragment.newInstance()
        }
        return Fragment()
    }

    companion object {
        private val NUM_ITEMS = 5
    }
}
