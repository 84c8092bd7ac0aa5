/*
 * Shows a single centred text view that first asks the patient to wait, and that setQueueNumber
 * later rewrites with their place in the queue; the view is built in code, so no layout is
 * inflated.
 */
package com.caldevik.android.view.messages

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Covers the chat while the consultation waits for a doctor, with its place in the queue.
 */
class OnQueueFragment : Fragment() {

    private var queueText: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        TextView(context).apply {
            gravity = Gravity.CENTER
            setPadding(32, 32, 32, 32)
            text = "Please wait, a doctor will be with you shortly"
            queueText = this
        }

    /**
     * Does nothing until onCreateView has run, since queueText is still null before then.
     */
    fun setQueueNumber(n: Int) {
        queueText?.text = "You are number $n in the queue"
    }

    companion object {
        fun newInstance(): OnQueueFragment = OnQueueFragment()
    }
}
