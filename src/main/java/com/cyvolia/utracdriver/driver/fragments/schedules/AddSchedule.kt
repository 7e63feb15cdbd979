/*
 * Reads the tapped day from the navigation arguments, shows it, and gives AddScheduleAdapter one
 * blank Schedule, the fragment and the date part of day_time. addScheduleToServer sends a schedule
 * through the cloud function and returns to the schedule list on success. params builds the
 * argument map, and schedule.editSchedule reuses it, so both screens send the same keys.
 */
package com.cyvolia.utracdriver.driver.fragments.schedules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvolia.utracdriver.R
import com.cyvolia.utracdriver.driver.adapters.AddScheduleAdapter
import com.cyvolia.utracdriver.driver.entities.Schedule
import com.parse.FunctionCallback
import com.parse.ParseCloud

/**
 * Adds a schedule for the day in the "dayTime" argument. A saved row goes to the server (cloud
 * function addScheduleToServer) and the screen returns to the schedule list.
 */
class AddSchedule : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_add_schedule, container, false)
        val dayTime = AddScheduleArgs.fromBundle(requireArguments()).dayTime
        // Every '-' becomes two spaces, so "Monday-dd/MM/yyyy" shows as "Monday  dd/MM/yyyy".
        v.findViewById<TextView>(R.id.dayText).text = dayTime.day_time.replace("-", "  ")
        val rec = v.findViewById<RecyclerView>(R.id.addScheduleRec)
        rec.layoutManager = LinearLayoutManager(context)
        // AddScheduleAdapter reads the date as dd/MM/yyyy, the part of day_time after the last '-'.
        rec.adapter = AddScheduleAdapter(arrayListOf(Schedule()), this, dayTime.day_time.substringAfterLast('-'))
        return v
    }

    fun addScheduleToServer(schedule: Schedule) {
        // The call's result is ignored; only the error decides between going back and showing a
        // message.
        ParseCloud.callFunctionInBackground<Any>("addScheduleToServer", params(schedule),
            FunctionCallback { _, e ->
                if (!isAdded) return@FunctionCallback
                // The isAdded check above keeps this from using the nav controller or context of a
                // fragment that has left its activity.
                if (e == null) {
                    NavHostFragment.findNavController(this)
                        .navigate(AddScheduleDirections.actionAddScheduleToDriverSchedule())
                } else {
                    // The server's error message is shown as it is, and the screen stays open so
                    // the row can be sent again.
                    Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
                }
            })
    }

    companion object {
        /**
         * The parameters of addScheduleToServer: the schedule's fields, with scheduleId when it
         * changes a saved schedule.
         */
        fun params(schedule: Schedule): HashMap<String, Any?> {
            // Nullable values are put in as they are, so a new schedule sends a scheduleId key
            // with a null value.
            val params = HashMap<String, Any?>()
            params["scheduleId"] = schedule.scheduleId
            params["scheduleDate"] = schedule.scheduleDate2
            params["city1"] = schedule.city1
            params["time_from1"] = schedule.time_from1
            params["time_to1"] = schedule.time_to1
            params["day_leaving1"] = schedule.day_leaving1
            params["time_leaving1"] = schedule.time_leaving1
            params["city2"] = schedule.city2
            params["time_from2"] = schedule.time_from2
            params["time_to2"] = schedule.time_to2
            params["day_leaving2"] = schedule.day_leaving2
            params["time_leaving2"] = schedule.time_leaving2
            params["wallet"] = schedule.wallet
            // editSchedule sets isActive to true before calling this, so an edited schedule is
            // always sent as active.
            params["active"] = schedule.isActive
            return params
        }
    }
}
