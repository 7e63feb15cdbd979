/*
 * Shows a list of Schedule items in a RecyclerView, one driver_schedule_rows row each, and sends
 * edit and delete taps back to the owning schedule fragment. onCreateViewHolder inflates a row and
 * wraps it in ViewHolder, which looks up its child views once. onBindViewHolder fills those views
 * from the item at the given position and sets the click listeners. The wallet amount is followed
 * by the currency of the CountryProfile for the country name stored in the config preferences.
 */
package com.cyvolia.utracdriver.driver.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.cyvolia.utracdriver.R
import com.cyvolia.utracdriver.driver.entities.Schedule
import com.cyvolia.utracdriver.driver.fragments.schedules.schedule
import com.cyvolia.utracdriver.main.data.CountryProfile
import com.cyvolia.utracdriver.signup.helpers.ConfigPreferences

class DriverSchedulesAdapter(val items:List<Schedule>,
                                    val fragment: schedule) :
        RecyclerView.Adapter<DriverSchedulesAdapter.ViewHolder>()  {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater
            .from (parent.context)
            .inflate(R.layout.driver_schedule_rows,
                parent, false)

        // The cast requires the root of driver_schedule_rows to be a ConstraintLayout; any other
        // root type throws ClassCastException here.
        return ViewHolder(v as ConstraintLayout)

    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        // Preferences and the country profile are read again on every bind rather than once per
        // adapter, so a changed "Country" value shows on the next bound row.
        val preferences = ConfigPreferences.getPreferences(fragment.context)
        val currentCountryName = ConfigPreferences.getString(preferences, "Country")
        val currentCountry = CountryProfile.getInstance(fragment.context,
            currentCountryName)

        holder.date.text = item.scheduleDate
        holder.cityName1.text = item.city1
        holder.cityName2.text = item.city2
        holder.leavingDate1.text = item.time_leaving1.toString()
        // The amount and currency are joined with no space, so a wallet of 12.5 and a currency of
        // "$" show as "12.5$".
        holder.wallet.text = "${item.wallet}${currentCountry.currency}"
        holder.editBtn.setOnClickListener {
            fragment.editSchedule(item)
        }
        // Delete passes only the id, while edit passes the whole Schedule.
        holder.deleteBtn.setOnClickListener {
            fragment.deleteSchedule(item.scheduleId)
        }
    }


    class ViewHolder( val layout: ConstraintLayout) : RecyclerView.ViewHolder(layout) {

        val date: TextView = layout.findViewById(R.id.textView128)
        val cityName1: TextView = layout.findViewById(R.id.city1)
        val leavingDate1: TextView = layout.findViewById(R.id.leavingCity1)
        val cityName2: TextView = layout.findViewById(R.id.city2)
        val editBtn: LinearLayout = layout.findViewById(R.id.editLay)
        val deleteBtn: ImageView = layout.findViewById(R.id.imageView59)
        val wallet: TextView = layout.findViewById(R.id.wallet)

    }
}
