/*
 * Shows city names as tappable rows and keeps one selected by name. A tap records the name,
 * redraws every row so only rows with that text keep the highlight colours, then passes the name,
 * together with the AddScheduleAdapter row this list was built for, back to that adapter. The
 * selection lives only in this adapter instance and starts with no city chosen.
 */
package com.cyvolia.utracdriver.driver.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.cyvolia.utracdriver.R

class CitiesAdapter(
    val citiesList: ArrayList<String>,
    val originalHolder: AddScheduleAdapter.AddScheduleViewHolder,
    val addScheduleAdapter: AddScheduleAdapter
) : RecyclerView.Adapter<CitiesAdapter.CitiesViewHolder>() {

    /**
     * Name of the last tapped city. Selection is matched by text, so duplicate names in citiesList
     * are highlighted together.
     */
    private var cityName: String = ""

    class CitiesViewHolder(
        layout: ConstraintLayout
    ) : RecyclerView.ViewHolder(layout) {
        val name: TextView = layout.findViewById(R.id.cityName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CitiesViewHolder {
        val layout = LayoutInflater.from(parent.context)
            .inflate(R.layout.cities_row, parent, false) as ConstraintLayout
        return CitiesViewHolder(layout)
    }

    override fun onBindViewHolder(holder: CitiesViewHolder, position: Int) {
        val name = citiesList[position]
        holder.name.text = name
        // Both branches set the background and text colour because a recycled view keeps the
        // styling of whatever row it showed before.
        if(name == cityName) {
            holder.name.setBackgroundResource(R.color.quantum_grey)
            holder.name.setTextColor(Color.parseColor("#FFFFFF"))
        }else {
            holder.name.setBackgroundResource(R.color.white)
            holder.name.setTextColor(Color.parseColor("#3FA7F3"))
        }
        // The highlight is applied at once. notifyDataSetChanged then rebinds every row, so the
        // previously selected row returns to the plain colours.
        holder.name.setOnClickListener {
            cityName = name
            holder.name.setBackgroundResource(R.color.quantum_grey)
            holder.name.setTextColor(Color.parseColor("#FFFFFF"))
            notifyDataSetChanged()
            // originalHolder tells the owning adapter which of its rows the chosen city belongs
            // to.
            addScheduleAdapter.setNameOfCity(originalHolder, name)
        }
    }

    override fun getItemCount() = citiesList.size
}
