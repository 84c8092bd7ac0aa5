/*
 * Abstract fragment base; each subclass must implement onRefresh for swipe-to-refresh.
 */
package com.caldevik.android.view.base

import android.support.v4.widget.SwipeRefreshLayout

abstract class RecyleViewFragment : BaseFragment() , SwipeRefreshLayout.OnRefreshListener{

}
