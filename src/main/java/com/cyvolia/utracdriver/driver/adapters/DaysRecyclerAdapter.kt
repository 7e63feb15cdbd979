/*
 * Shows each Days entry as a tappable card whose day_time string is split into two labels. Binding
 * cuts the string at its final '-' and puts the leading part in dayTime and the trailing part in
 * dateTime. Tapping a card hands its Days object to the hosting schedule fragment's
 * goToAddSchedule.
 */
package com.cyvolia.utracdriver.driver.adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.cyvolia.utracdriver.R
import com.cyvolia.utracdriver.driver.entities.Days
import com.cyvolia.utracdriver.driver.fragments.schedules.schedule

class DaysRecyclerAdapter(
    val items : List<Days>,
    val fragment: Fragment
) : RecyclerView.Adapter<DaysRecyclerAdapter.DaysAdapterViewHolder>(){

    class DaysAdapterViewHolder(val layout: ConstraintLayout) : RecyclerView.ViewHolder(layout) {
        val dayTime: TextView = layout.findViewById(R.id.day_time)
        val timeBtn: ConstraintLayout = layout.findViewById(R.id.cv)
        val dateTime: TextView = layout.findViewById(R.id.date_time)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DaysAdapterViewHolder {
        val layout = LayoutInflater.from(parent.context)
            .inflate(R.layout.days_row, parent, false) as ConstraintLayout
        return DaysAdapterViewHolder(layout)
    }

    override fun onBindViewHolder(holder: DaysAdapterViewHolder, position: Int) {
        val day = items[position]
        // Each '-' overwrites both parts, so the last one wins: "a-b-c" gives "a-b" and "c". With
        // no '-' both stay empty and the labels are blank. A trailing '-' leaves timePart empty.
        var datePart = ""
        var timePart = ""

        // Split at the last '-' into the part before and the part after it
        day.day_time.forEachIndexed { idx, char ->
            if(char == '-') {
                datePart = day.day_time.substring(0, idx)
                timePart = day.day_time.substring(idx + 1, day.day_time.length)
            }
        }

        Log.i("testDateFromat", datePart)
        Log.i("testDateFromat", timePart)
        // The text before the last '-' goes to dayTime and the text after it goes to dateTime.
        holder.dayTime.text = datePart
        holder.dateTime.text = timePart


        // fragment must be a schedule instance. The handler casts it on each tap, and any other
        // Fragment makes the cast throw. day is captured per bind, so each card passes the entry
        // it currently shows.
        holder.timeBtn.setOnClickListener {
            (fragment as schedule).goToAddSchedule(day)
        }
    }

    override fun getItemCount() : Int {
        return items.size
    }
}
