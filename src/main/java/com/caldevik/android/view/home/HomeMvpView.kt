/*
 * Declares how the home screen receives loaded feed items and call/chat availability, on top of
 * the base view callbacks.
 */
package com.caldevik.android.view.home

import com.caldevik.android.model.ChatAndCallAvailability
import com.caldevik.android.model.HomeFeed
import com.caldevik.android.view.base.MvpView

interface HomeMvpView : MvpView {
    fun onLoadFeeds(homeFeeds: List<HomeFeed>)
    fun onChatAndCallAvailability(chatAndCallAvailability: ChatAndCallAvailability)
}
