/*
 * Same single-choice city list as CitiesAdapter, but the chosen name goes straight to the schedule
 * fragment through setNameOfCity. Selection is held by name in cityName, and each tap rebinds the
 * whole list so the highlight moves to the new choice.
 */
package com.cyvolia.utracdriver.driver.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.cyvolia.utracdriver.R
import com.cyvolia.utracdriver.driver.fragments.schedules.schedule

class CitiesAdapter2(
    val citiesList: ArrayList<String>,
    val fragment: schedule
) : RecyclerView.Adapter<CitiesAdapter2.CitiesViewHolder>() {

    /**
     * Last tapped city name. Comparing by text means two rows with equal names are both drawn as
     * selected.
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
        // Both branches restyle the row because a recycled view would otherwise keep the colours
        // of a row it showed earlier.
        if(name == cityName) {
            holder.name.setBackgroundResource(R.color.quantum_grey)
            holder.name.setTextColor(Color.parseColor("#FFFFFF"))
        }else {
            holder.name.setBackgroundResource(R.color.white)
            holder.name.setTextColor(Color.parseColor("#3FA7F3"))
        }
        // A click stores the name and rebinds every row so only rows with that text stay
        // highlighted. It then reports the name to the fragment.
        holder.name.setOnClickListener {
            cityName = name
            holder.name.setBackgroundResource(R.color.quantum_grey)
            holder.name.setTextColor(Color.parseColor("#FFFFFF"))
            notifyDataSetChanged()
            fragment.setNameOfCity(name)
        }
    }

    override fun getItemCount() = citiesList.size
}
