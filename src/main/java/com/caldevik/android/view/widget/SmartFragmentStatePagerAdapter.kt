/*
 * Keeps a position-to-fragment map beside FragmentStatePagerAdapter, filled as the pager
 * instantiates pages and emptied as it destroys them, so callers can reach a live page's fragment
 * by its position.
 */
package com.caldevik.android.view.widget

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.util.SparseArray
import android.view.ViewGroup

/**
 * Remembers the fragment instantiated at each position while it is alive.
 */
abstract class SmartFragmentStatePagerAdapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {

    private val registeredFragments = SparseArray<Fragment>()

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        registeredFragments.put(position, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        registeredFragments.remove(position)
        super.destroyItem(container, position, `object`)
    }

    /**
     * Returns null for any position whose page is not currently instantiated, such as one the
     * pager has destroyed.
     */
    fun getRegisteredFragment(position: Int): Fragment? = registeredFragments.get(position)
}
