/*
 * Builds two lists: seven days from today, and the driver's saved schedules held in schedules,
 * which DriverSchedulesAdapter shares. getSchedules refills that list from getDriverSchedules;
 * after an edit or a delete succeeds the whole list is fetched again rather than patched locally.
 * The adapters get the fragment itself, and the public methods (goToAddSchedule, editSchedule,
 * deleteSchedule, setNameOfCity) are there for them. Every Parse callback returns at once when the
 * fragment is no longer added, so no view or context of a detached fragment is touched.
 */
package com.cyvolia.utracdriver.driver.fragments.schedules

import android.app.Dialog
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
import com.cyvolia.utracdriver.driver.adapters.CitiesAdapter2
import com.cyvolia.utracdriver.driver.adapters.DaysLeavingAdapter2
import com.cyvolia.utracdriver.driver.adapters.DaysRecyclerAdapter
import com.cyvolia.utracdriver.driver.adapters.DriverSchedulesAdapter
import com.cyvolia.utracdriver.driver.entities.Days
import com.cyvolia.utracdriver.driver.entities.Schedule
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The driver's schedules: the next seven days (a tap opens AddSchedule for that day) and the
 * schedules the driver has saved on the server (cloud function getDriverSchedules).
 */
class schedule : Fragment() {

    /**
     * The adapter keeps this same list, so it is cleared and refilled in place and never
     * reassigned.
     */
    private val schedules = ArrayList<Schedule>()
    /**
     * Both lateinit fields are set in onCreateView before getSchedules starts, so its callback can
     * use them.
     */
    private lateinit var schedulesAdapter: DriverSchedulesAdapter
    private lateinit var noSchedules: TextView

    /** The city last picked in a CitiesAdapter2 list. */
    private var nameOfCity: String? = null

    /**
     * Day names follow the device language, while dateFormat uses English so its digits stay ASCII
     * for AddScheduleAdapter to read.
     */
    private val dayNameFormat = SimpleDateFormat("EEEE", Locale.getDefault())
    private val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_schedule, container, false)
        val daysRec = v.findViewById<RecyclerView>(R.id.daysRec)
        daysRec.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        daysRec.adapter = DaysRecyclerAdapter(nextDays(), this)

        schedulesAdapter = DriverSchedulesAdapter(schedules, this)
        val schedulesRec = v.findViewById<RecyclerView>(R.id.schedulesRec)
        schedulesRec.layoutManager = LinearLayoutManager(context)
        schedulesRec.adapter = schedulesAdapter
        noSchedules = v.findViewById(R.id.noSchedulesText)

        // Runs on every view creation, so coming back from AddSchedule reloads the saved
        // schedules.
        getSchedules()
        return v
    }

    /**
     * day_time is "<day name>-<dd/MM/yyyy>": DaysRecyclerAdapter shows the two parts apart and
     * AddSchedule takes the date after the last '-'.
     */
    private fun dayOf(date: Date): Days {
        val day = Days()
        // A Monday gives "Monday-dd/MM/yyyy" with the date filled in.
        day.day_time = "${dayNameFormat.format(date)}-${dateFormat.format(date)}"
        return day
    }

    private fun nextDays(): List<Days> {
        val days = ArrayList<Days>()
        for (i in 0 until 7) {
            // Each pass starts a new Calendar at the current time and adds i days: i = 0 is today
            // and i = 6 is six days later. Only the date is formatted, so the time of day does not
            // matter.
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DATE, i)
            days.add(dayOf(calendar.time))
        }
        return days
    }

    private fun getSchedules() {
        // No parameters are sent.
        ParseCloud.callFunctionInBackground<Any>("getDriverSchedules", HashMap<String, Any>(),
            FunctionCallback { result, e ->
                if (!isAdded) return@FunctionCallback
                if (e == null) {
                    schedules.clear()
                    // The result is taken as a list of ParseObject rows. Each row is rebuilt as a
                    // new Schedule, and the old objects are dropped by the clear above.
                    for (item in result as List<ParseObject>) {
                        // A row without schedule_date gets an empty display date and a null Date.
                        val date = item.getDate("schedule_date")
                        // The arguments follow the Schedule constructor's order. Server columns
                        // such as staying_from1 and leaving_day1 are read here, while
                        // AddSchedule.params sends the keys time_from1 and day_leaving1.
                        schedules.add(Schedule(
                            if (date != null) dateFormat.format(date) else "",
                            date,
                            item.objectId,
                            item.getString("city1"),
                            item.getString("staying_from1"),
                            item.getString("staying_to_1"),
                            item.getString("leaving_day1"),
                            item.getString("leaving_time1"),
                            item.getString("city2"),
                            item.getString("staying_from2"),
                            item.getString("staying_to2"),
                            item.getString("leaving_day2"),
                            item.getString("leaving_time2"),
                            item.getString("wallet")
                        ))
                    }
                    // The whole list is replaced, so the entire adapter is refreshed.
                    schedulesAdapter.notifyDataSetChanged()
                    noSchedules.visibility = if (schedules.isEmpty()) View.VISIBLE else View.GONE
                } else {
                    Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
                }
            })
    }

    fun goToAddSchedule(days: Days) {
        // The generated action hands the tapped Days to AddSchedule, which reads it as its dayTime
        // argument.
        NavHostFragment.findNavController(this)
            .navigate(scheduleDirections.actionDriverScheduleToAddSchedule(days))
    }

    /**
     * A dialog to change the schedule's first city (CitiesAdapter2) and its leaving day
     * (DaysLeavingAdapter2: the seven days from the schedule's date); OK saves it on the server.
     */
    fun editSchedule(schedule: Schedule) {
        // Reset so that a city picked in an earlier dialog is not reused; if no city is picked, OK
        // keeps the old city1.
        nameOfCity = null
        val leavingDays = ArrayList<Days>()
        // The seven leaving days start on the schedule's own date, not today, so i = 0 is that
        // date.
        for (i in 0 until 7) {
            val calendar = Calendar.getInstance()
            calendar.time = schedule.scheduleDate2
            calendar.add(Calendar.DATE, i)
            val day = Days()
            // US English day names, so the saved day_leaving1 is an English weekday whatever the
            // device language.
            day.day_time = SimpleDateFormat("EEEE", Locale.US).format(calendar.time)
            leavingDays.add(day)
        }
        // The adapter's rowIndex is read only when OK is pressed, so it gives the row selected at
        // that moment.
        val daysAdapter = DaysLeavingAdapter2(leavingDays, this)
        val dialog = Dialog(requireContext())
        dialog.setContentView(R.layout.edit_schedule_dialog)
        val citiesRec = dialog.findViewById<RecyclerView>(R.id.citiesRec)
        citiesRec.layoutManager = LinearLayoutManager(context)
        citiesRec.adapter = CitiesAdapter2(arrayListOf("Amman", "AZ Zarqa", "Irbid", "Jarash", "Ajloun", "Madaba",
            "As salt", "Al tafila", "Al karak", "Aqaba", "Ramtha", "Maan", "Al Mafraq"), this)
        val daysRec = dialog.findViewById<RecyclerView>(R.id.daysLeavingRec)
        daysRec.layoutManager = LinearLayoutManager(context)
        daysRec.adapter = daysAdapter
        // Cancel only closes the dialog; the Schedule changes only in the OK handler.
        dialog.findViewById<View>(R.id.cancelBtn).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.okBtn).setOnClickListener {
            dialog.dismiss()
            // The Schedule passed in is changed itself before the call, whether or not the server
            // accepts it.
            schedule.city1 = nameOfCity ?: schedule.city1
            schedule.day_leaving1 = leavingDays[daysAdapter.rowIndex].day_time
            schedule.isActive = true
            // Same cloud function and parameters as AddSchedule, here with the schedule's existing
            // scheduleId.
            ParseCloud.callFunctionInBackground<Any>("addScheduleToServer", AddSchedule.params(schedule),
                FunctionCallback { _, e ->
                    if (!isAdded) return@FunctionCallback
                    // On success the list is fetched again, so it shows the server's stored
                    // values.
                    if (e == null) getSchedules() else Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
                })
        }
        dialog.show()
    }

    /**
     * Deletes by id only; the list changes only when the reload after success finishes.
     */
    fun deleteSchedule(scheduleId: String) {
        val params = HashMap<String, Any>()
        params["scheduleId"] = scheduleId
        ParseCloud.callFunctionInBackground<Any>("deleteDriverSchedule", params,
            FunctionCallback { _, e ->
                if (!isAdded) return@FunctionCallback
                if (e == null) {
                    getSchedules()
                } else {
                    Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
                }
            })
    }

    /**
     * The value is read only by the OK handler of the open edit dialog.
     */
    fun setNameOfCity(name: String) {
        nameOfCity = name
    }
}
