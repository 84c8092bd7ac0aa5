/*
 * A full-screen loading overlay shown as a DialogFragment. onCreateDialog builds a titleless
 * dialog that fills the window over a translucent white background. onCreateView inflates
 * dialog_progress and starts a fade loop on its text view. The two fades restart each other from
 * their end callbacks, and nothing stops the loop.
 */
package com.caldevik.android.view.widget

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.RelativeLayout
import android.widget.TextView
import com.caldevik.android.R

class ProgressDialog : DialogFragment() {

    companion object {
        internal fun newInstance(): ProgressDialog {
            return ProgressDialog()
        }
    }

    /**
     * Each fade waits 3000 ms and then runs for 1000 ms, so one fade-out and fade-in cycle takes
     * 8000 ms. The loop starts with the fade-out.
     */
    private fun setUpFadeAnimation(textView: TextView?) {
        val fadein = AlphaAnimation(0.0f, 1.0f)
        fadein.duration = 1000
        fadein.startOffset = 3000

        val fadeOut = AlphaAnimation(1.0f, 0.0f)
        fadeOut.duration = 1000
        fadeOut.startOffset = 3000

        fadein.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(repeatedAnimation: Animation) {

            }

            override fun onAnimationEnd(endedAnimation: Animation) {
                // With a null textView both callbacks do nothing, and no animation ever starts.
                textView?.startAnimation(fadeOut)
            }

            override fun onAnimationStart(startedAnimation: Animation) {

            }
        })

        fadeOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(repeatedAnimation: Animation) {

            }

            override fun onAnimationEnd(endedAnimation: Animation) {
                textView?.startAnimation(fadein)
            }

            override fun onAnimationStart(startedAnimation: Animation) {

            }
        })
        textView?.startAnimation(fadeOut)
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val container = RelativeLayout(activity)
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        container.layoutParams = params
        val pd = Dialog(activity)

        pd.requestWindowFeature(Window.FEATURE_NO_TITLE)
        pd.setContentView(container)
        // The ARGB alpha of 0x99 makes the backdrop about 60% opaque white.
        pd.window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#99FFFFFF")))
        pd.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return pd
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_progress, container, false)
        // textView may be null if the layout lacks this id; setUpFadeAnimation accepts null.
        val textView = view?.findViewById<TextView>(R.id.text)
        setUpFadeAnimation(textView)
        return view
    }
}
