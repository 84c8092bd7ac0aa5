/*
 * A horizontal bar of BottomTabItem children kept in step with a ViewPager. addTab adds an item
 * and makes this layout its click listener. A click highlights that item and moves the pager to
 * the item's index. After setUpWithViewPager, page changes highlight the tab at the same index.
 * Selection clears every child and then marks one, so each child must be a BottomTabItem.
 */
package com.caldevik.android.view.widget

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class BottomTabLayout : LinearLayout, ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Null until setUpWithViewPager is called; clicks before then only change the highlight.
     */
    private var viewPager: ViewPager? = null

    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView(context)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes) {
        initView(context)
    }

    private fun initView(context: Context) {
        // Matches the child weights, for example four regular tabs at 1 plus one centre tab at
        // 1.5.
        weightSum = 5.5f
    }

    /**
     * Every child is cast, so any non-BottomTabItem child would throw here.
     */
    private fun setTabToSelect(view: View) {
        val tabItem = view as BottomTabItem
        val count = childCount
        for (i in 0..(count - 1)) {
            val child = getChildAt(i)
            val bottomTabItem = child as BottomTabItem
            bottomTabItem.selected(false)
        }
        tabItem.selected(true)
    }

    fun addTab(tab: BottomTabItem) {
        addView(tab)
        tab.setOnClickListener(this)
    }

    /**
     * Returns -1 when the view is not a direct child.
     */
    fun getItemPosition(view: View): Int {
        val count = childCount
        for (i in 0..(count - 1)) {
            if (view == getChildAt(i)) {
                return i
            }
        }
        return -1
    }

    fun getViewFromPosition(position: Int): View {
        return getChildAt(position)
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * Page index and child index are treated as the same position.
     */
    override fun onPageSelected(position: Int) {
        setTabToSelect(position)
    }

    override fun onClick(v: View) {
        setTabToSelect(v)
        // When the page changes, setting currentItem also fires onPageSelected, which selects the
        // same tab again.
        viewPager?.currentItem = getItemPosition(v)
    }

    fun setTabToSelect(position: Int) {
        setTabToSelect(getViewFromPosition(position))
    }

    fun setUpWithViewPager(viewPager: ViewPager?) {
        this.viewPager = viewPager
        this.viewPager?.addOnPageChangeListener(this)
    }

    companion object {
        private val TAG = "TabShet"
    }
}
