package com.caldevik.android.util

import android.view.View

object RecyclerUtil {

    /**
     * Taps on list rows, handing on the row's object.
     */
    interface ObjectClickListener {
        fun onItemClick(`object`: Any, view: View) {}

        fun onItemClick(`object`: Any, position: Int) {}

        fun onTapSeeAll() {}

        fun onCheckChanged(`object`: Any, checked: Boolean) {}
    }
}
