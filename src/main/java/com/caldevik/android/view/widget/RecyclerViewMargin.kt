package com.caldevik.android.view.widget

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Margins in pixels around each row of a list with the given number of columns; the rows of the
 * first line get firstTop above them instead of top.
 */
class RecyclerViewMargin(private val columns: Int, private val firstTop: Int, private val horizontal: Int,
                         private val top: Int, private val bottom: Int) : RecyclerView.ItemDecoration() {

    /**
     * Every row gets margin on all sides.
     */
    constructor(margin: Int, columns: Int) : this(Math.max(columns, 1), margin, margin, margin, margin)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        outRect.left = horizontal
        outRect.right = horizontal
        outRect.top = if (position in 0 until columns) firstTop else top
        outRect.bottom = bottom
    }
}
