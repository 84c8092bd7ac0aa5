/*
 * Spinner adapter that shows each Complaint as a single title row, using the custom_dropdown_item
 * layout for both the closed spinner and its open list. Rows come from the hosting Activity's
 * inflater and are reused whenever Android passes back a convertView.
 */
package com.caldevik.android.view.consult

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.caldevik.android.R

class ComplaintAdapter(context: Activity?, resourceId: Int, textviewId: Int, list: List<Complaint>) : ArrayAdapter<ComplaintAdapter.Complaint>(context, resourceId, textviewId, list) {

    private val inflater: LayoutInflater? = context?.layoutInflater

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        var v = convertView
        if(v == null) {
            v = inflater?.inflate(R.layout.custom_dropdown_item, parent, false)
        }

        // A recycled row already holds this TextView, so only its text is reset for the new
        // position; otherwise an old complaint label would show.
        var title = v?.findViewById<TextView>(R.id.txt_title) as TextView
        title.text = getItem(position).name

        return v
    }

    /**
     * Mirrors getDropDownView, so the selected item looks the same as its row in the open list.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var v = convertView
        if(v == null) {
            v = inflater?.inflate(R.layout.custom_dropdown_item, parent, false)
        }

        var title = v?.findViewById<TextView>(R.id.txt_title) as TextView
        title.text = getItem(position).name

        return v
    }


    /**
     * Rows show only name; id rides along with the item.
     */
    data class Complaint(var id: String, var name: String)

}
