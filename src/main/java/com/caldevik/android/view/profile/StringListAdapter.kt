/*
 * Fills a spinner with plain strings, using one row layout for the closed selection and another
 * for the drop-down list. Each layout has a single TextView, which is set to the item at that
 * position. Recycled rows are reused, and only missing rows are inflated.
 */
package com.caldevik.android.view.profile

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.caldevik.android.R

import kotlin.TypeCastException

class StringListAdapter(context: Activity?, resourceId: Int, textViewId: Int, list: List<String>)
    : ArrayAdapter<String>(context, resourceId, textViewId, list) {

    /**
     * Taken from the given activity, and null if no activity was passed.
     */
    private val inflater: LayoutInflater? = context?.layoutInflater

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        var row = convertView
        if (row == null) {
            row = inflater?.inflate(R.layout.custom_dropdown_item, parent, false)
        }
        // Throws if no row could be inflated or the layout lacks txt_title, instead of returning a
        // blank row.
        val titleView = row?.findViewById<TextView>(R.id.txt_title) ?: throw TypeCastException("null cannot be cast to non-null type android.widget.TextView")
        titleView.text = getItem(position)

        return row!!
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var row = convertView
        if (row == null) {
            row = inflater?.inflate(R.layout.custom_dropdown_item_profile, parent, false)
        }
        // Same check as for the drop-down row, but against txt_title_profile in the profile row
        // layout.
        val titleView = row?.findViewById<TextView>(R.id.txt_title_profile) ?: throw TypeCastException("null cannot be cast to non-null type android.widget.TextView")
        titleView.text = getItem(position)

        return row!!
    }
}
