/*
 * Lists Days entries by their dateLocal text and marks one row as chosen by its position. A tap
 * stores that row's position in rowIndex and redraws the whole list, so only that row gets the
 * accent colour.
 */
package com.cyvolia.utracdriver.driver.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.cyvolia.utracdriver.R
import com.cyvolia.utracdriver.driver.entities.Days

class DaysLeavingAdapter(
    val items : List<Days>,
    val adapter: AddScheduleAdapter,
    val holderOrginal: AddScheduleAdapter.AddScheduleViewHolder
) : RecyclerView.Adapter<DaysLeavingAdapter.DaysLeavingViewHolder>(){

    /**
     * Position of the selected row. Starting at 0 means the first entry is highlighted before any
     * tap, and nothing is highlighted when items is empty.
     */
    var rowIndex = 0

    class DaysLeavingViewHolder(val layout: ConstraintLayout) : RecyclerView.ViewHolder(layout) {
        val dayTime: TextView = layout.findViewById(R.id.day_time)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DaysLeavingViewHolder {
        val layout = LayoutInflater.from(parent.context)
            .inflate(R.layout.days_leaving_row, parent, false) as ConstraintLayout
        return DaysLeavingViewHolder(layout)
    }

    override fun getItemCount(): Int {
        return items.size
    }


    override fun onBindViewHolder(holder: DaysLeavingViewHolder, position: Int) {
        val day = items[position]
        holder.dayTime.text = day.dateLocal
        holder.dayTime.setOnClickListener{
            // position is captured when the row is bound. It still matches the row because
            // notifyDataSetChanged rebinds every row after each tap.
            rowIndex = position
            notifyDataSetChanged()
        }

        // Both colours are set on every bind so a recycled view never keeps a highlight from
        // another position.
        if(position == rowIndex) {
            holder.dayTime.setTextColor(Color.parseColor("#3fa7f3"))
        } else {
            holder.dayTime.setTextColor(Color.parseColor("#000000"))
        }

    }
}
