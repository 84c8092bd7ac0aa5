/*
 * Shows History items as cards inflated from item_default_card, one card per entry in the backing
 * list. setHistories replaces the list reference without notifying the RecyclerView, so a caller
 * must trigger a notify call afterwards before new items appear.
 */
package com.caldevik.android.view.history

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.caldevik.android.R
import com.caldevik.android.model.History

class HistoryAdapter : RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {
    /**
     * The list is indexed directly by adapter position, so its size is the item count and position
     * 0 is its first element.
     */
    private var historyList: ArrayList<History> = arrayListOf()

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val txtHeader: TextView = v.findViewById(R.id.txt_headline)
        val txtSubHeader: TextView = v.findViewById(R.id.txt_sub_head)
        val txtBody: TextView = v.findViewById(R.id.txt_body)
    }

    override fun getItemCount(): Int {
        return historyList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val history= historyList[position]

        holder.txtHeader.text = history.title
        holder.txtSubHeader.text = history.date_created
        holder.txtBody.text = history.body
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // create a new view
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_default_card, parent, false)
        return ViewHolder(v)
    }

    /**
     * Replaces the histories.
     */
    fun setHistories(histories: ArrayList<History>) {
        // The caller's list object itself is kept, so later changes the caller makes to it show up
        // at the next bind.
        historyList = histories
    }
}
