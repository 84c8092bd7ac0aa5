/*
 * A vertical bottom-bar tab built in code, with an icon above an all-caps 10sp label. The
 * one-argument constructor makes a regular tab with weight 1 and a dark primary tint. The
 * two-argument constructor makes a wider centre tab with weight 1.5, a caller-chosen icon height
 * and a primary tint, and it sets isCenter. selected later recolours the item according to that
 * flag, and for the centre tab it also swaps the background drawable. The attribute-set
 * constructors create no icon or label, so the other methods need one of the first two
 * constructors.
 */
package com.caldevik.android.view.widget

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.caldevik.android.R

open class BottomTabItem : LinearLayout {

    /**
     * Set only by the two-argument constructor; it picks the branch taken in selected.
     */
    private var isCenter = false

    private lateinit var imageView: AppCompatImageView

    private lateinit var textView: TextView


    constructor(context: Context) : super(context) {
        this.orientation = LinearLayout.VERTICAL
        imageView = AppCompatImageView(context)
        textView = TextView(context)

        // Zero width plus weight means the parent shares width by weight. For example, four
        // regular tabs at 1 and one centre tab at 1.5 fill the 5.5 weightSum that BottomTabLayout
        // sets.
        val layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
        val textContainer = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)

        layoutParams.weight = 1f
        layoutParams.gravity = Gravity.CENTER
        textContainer.gravity = Gravity.CENTER
        textView.layoutParams = textContainer
        textView.gravity = Gravity.CENTER

        // The icon spans the full cell width and has a fixed height taken from a dimension
        // resource.
        imageView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                resources.getDimensionPixelSize(R.dimen._25sdp))

        // These params are set before the item is added, so the weight is kept when
        // BottomTabLayout adds it.
        this.layoutParams = layoutParams

        imageView.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark))
        textView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
        textView.isAllCaps = true
        textView.textSize = 10f

        addView(imageView)
        addView(textView)

    }

    /**
     * dimenResId is a dimension resource that sets the centre icon's height. The centre cell also
     * fills the parent's height, while a regular cell wraps its content.
     */
    constructor(context: Context, dimenResId: Int) : super(context) {
        this.orientation = LinearLayout.VERTICAL
        this.gravity = Gravity.CENTER

        imageView = AppCompatImageView(context)
        textView = TextView(context)

        val layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)
        val textContainer = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        isCenter = true

        layoutParams.weight = 1.5f
        layoutParams.gravity = Gravity.CENTER
        textContainer.gravity = Gravity.CENTER
        textView.layoutParams = textContainer
        textView.gravity = Gravity.CENTER

        imageView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                resources.getDimensionPixelSize(dimenResId))

        this.layoutParams = layoutParams

        imageView.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary))
        textView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
        textView.isAllCaps = true
        textView.textSize = 10f

        addView(imageView)
        addView(textView)

    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * The centre tab shows white on cutoff_dark when selected and primary on cutoff otherwise. It
     * then returns early so the regular colours below do not override it. A regular tab switches
     * between primary and primary dark, and the unselected state matches its constructor tint.
     */
    open fun selected(isSelected: Boolean) {

        if (isCenter) {
            val drawable: Int
            if (isSelected) {
                textView.setTextColor(resources.getColor(android.R.color.white))
                imageView.setColorFilter(ContextCompat.getColor(context, android.R.color.white))
                drawable = R.drawable.cutoff_dark
            } else {
                textView.setTextColor(resources.getColor(R.color.colorPrimary))
                imageView.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary))
                drawable = R.drawable.cutoff
            }
            setBackgroundResource(drawable)
            return
        }
        val imageColor: Int
        if (isSelected) {
            textView.setTextColor(resources.getColor(R.color.colorPrimary))
            imageColor = R.color.colorPrimary
        } else {
            imageColor = R.color.colorPrimaryDark
            textView.setTextColor(resources.getColor(R.color.colorPrimaryDark))
        }
        imageView.setColorFilter(ContextCompat.getColor(context, imageColor))
    }

    /**
     * Takes a drawable resource id.
     */
    open fun setImageView(src: Int) {
        imageView.setImageResource(src)
    }

    /**
     * Takes a string resource id.
     */
    open fun setText(src: Int) {
        textView.setText(src)
    }

}
