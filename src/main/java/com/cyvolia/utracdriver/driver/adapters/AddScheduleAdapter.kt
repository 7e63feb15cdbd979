/*
 * Renders a list of Schedule rows, each with a numbered header, two city fields, a leaving-time
 * field, a wallet field and a save button, and lets the driver fill them through pop-up dialogs.
 * Fields on the adapter carry picks across dialogs: flags set before a dialog opens decide which
 * field its result goes to, and the stored times, leaving day and cities are read when save is
 * pressed. Save copies those values into the row's item, builds a new Schedule from them plus the
 * wallet text and the constructor's date, and hands it to the fragment. Because the picked values
 * live on the adapter rather than on each row, any row's save reads the latest picks made from any
 * row.
 */
package com.cyvolia.utracdriver.driver.adapters

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.ConfigurationCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvolia.utracdriver.R
import com.cyvolia.utracdriver.driver.entities.Days
import com.cyvolia.utracdriver.driver.entities.Schedule
import com.cyvolia.utracdriver.driver.fragments.schedules.AddSchedule
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import ru.ifr0z.timepickercompact.TimePickerCompact

/**
 * dayTimefomratDash is split on "/" at save time and needs at least three parts in day/month/year
 * order, or indexing the split result throws.
 */
class AddScheduleAdapter(
    val items: ArrayList<Schedule>,
    val fragment: AddSchedule,
    val dayTimefomratDash: String
) :
    RecyclerView.Adapter<AddScheduleAdapter.AddScheduleViewHolder>() {
    //for detect if the user open dialog to pick a city for only city one or city two
    var city2Flag = false
    /**
     * city1Flag starts true, so a city name goes to city1 if setNameOfCity runs before either city
     * field is clicked; each city click sets the two flags as opposites.
     */
    var city1Flag = true

    //for detect if the user open dialog to pick a start or end time for city1 or city2 subscribe
    var city1Time = true
    var city1LeavingTime = true
    var city2Time = false
    var city2LeavingTime = false


    //for detect if the user open dialog to pick a start or end time for city leaving
    var city1LeavingDay = true
    var city2LeavingDay = false


    /**
     * These hold "H:M" strings without zero padding, for example "7:5"; they stay empty and are
     * saved empty until a time is picked.
     */
    var timeFromApi = ""
    var timeToApi = ""

    var timeFromApi2 = ""
    var timeToApi2 = ""

    /**
     * leavingTime1 holds the padded "hh:mm am/pm" form while leavingTime2 holds the raw "H:M"
     * form.
     */
    var leavingTime1 = ""
    var leavingTime2 = ""

    //leaving day of city1: the English name of the day picked in the leaving-time dialog
    var leavingDay1 = "sunday"

    //list of cities
    val citiesList = ArrayList<String>()


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AddScheduleViewHolder {
        // The row layout's root must be a ConstraintLayout, or this cast throws.
        val rowBinding =
            LayoutInflater.from(parent.context).inflate(R.layout.add_schedule_row, parent, false)
                    as ConstraintLayout
        return AddScheduleViewHolder(rowBinding)
    }

    @RequiresApi(Build.VERSION_CODES.N)
    @SuppressLint("NewApi", "SimpleDateFormat")
    override fun onBindViewHolder(
        holder: AddScheduleViewHolder,
        position: Int
    ) {

        val item = items[position]
        // Position 0 shows "<scheduleStr> 1"; if the fragment has no context the safe calls make
        // the prefix read "null".
        holder.scheduleNo.text =
            "${fragment.context?.resources?.getString(R.string.scheduleStr)} ${position + 1}"

        val localeList = ConfigurationCompat.getLocales(fragment.requireActivity().resources.configuration)
        val localeName = localeList[0].toString()
        // The whole locale string must equal "en", so a locale with a region such as "en_US" takes
        // the else branch.
        if(localeName=="en"){
            holder.arrow.setImageResource(R.drawable.arrow_schedule)
        }else{
            holder.arrow.setImageResource(R.drawable.arrow_schedule2)
        }

        holder.saveBtn.setOnClickListener {
            item.city1 = holder.city1.text.toString()
            // Values come from the adapter-wide fields, not from this row, so they reflect
            // whichever row last opened a dialog.
            item.time_from1 = timeFromApi
            item.time_to1 = timeToApi
            item.day_leaving1 = leavingDay1
            item.time_leaving1 = leavingTime1

            item.city2 = holder.city2.text.toString()
            item.time_from2 = timeFromApi2
            item.time_to2 = timeToApi2
            item.day_leaving2 = ""
            item.time_leaving2 = leavingTime2
            item.scheduleDate =  dayTimefomratDash
            Log.d("test date", "onBindViewHolder: $dayTimefomratDash ")


            // The day/month/year pieces are reordered to year-month-day for parsing; a string that
            // cannot be parsed throws ParseException.
            val splitDate2 = dayTimefomratDash.split("/")
            val formattedDate2 = "${splitDate2[2]}-${splitDate2[1]}-${splitDate2[0]}"
            val parsedDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(formattedDate2)

            // The first argument is Date's default toString form, not the dash form; the wallet
            // text goes only into this new object, not into item.
            val schedule = Schedule(
                parsedDate.toString(),
                parsedDate,
                holder.city1.text.toString(),
                timeFromApi,
                timeToApi,
                leavingDay1,
                leavingTime1,
                holder.city2.text.toString(),
                timeFromApi2,
                timeToApi2,
                "",
                leavingTime2,
                holder.wallet.text.toString()
            )

            schedule.isActive = true

            fragment.addScheduleToServer(schedule)

        }
        // The flags are set before the dialog opens so setNameOfCity knows which field receives
        // the chosen name.
        holder.city1.setOnClickListener {
            city1Flag = true
            city2Flag = false
            showCities(holder)
        }

        holder.city2.setOnClickListener {
            city2Flag = true
            city1Flag = false
            showCities(holder)

        }

        holder.leavingTime1Text.setOnClickListener {
            showLeavingDilog(holder)
        }
    }

    /**
     * Builds a fresh dialog on every call; clearing the list first keeps repeated opens at 13
     * cities instead of appending duplicates.
     */
    private fun showCities(holder: AddScheduleViewHolder) {
        val dialog = Dialog(fragment.requireContext())
        dialog.setContentView(R.layout.cities_dialog)
        dialog.findViewById<RecyclerView>(R.id.recyclerView2).layoutManager =
            LinearLayoutManager(
                fragment.requireContext(),
                LinearLayoutManager.VERTICAL,
                false
            )
        citiesList.clear()
        citiesList.add("Amman")
        citiesList.add("AZ Zarqa")
        citiesList.add("Irbid")
        citiesList.add("Jarash")
        citiesList.add("Ajloun")
        citiesList.add("Madaba")
        citiesList.add("As salt")
        citiesList.add("Al tafila")
        citiesList.add("Al karak")
        citiesList.add("Aqaba")
        citiesList.add("Ramtha")
        citiesList.add("Maan")
        citiesList.add("Al Mafraq")
        // CitiesAdapter receives the holder and this adapter along with the list.
        val adapter = CitiesAdapter(
            citiesList,
            holder,
            this@AddScheduleAdapter
        )
        dialog.findViewById<RecyclerView>(R.id.recyclerView2).adapter = adapter
        dialog.findViewById<TextView>(R.id.okBtn).setOnClickListener {
            dialog.dismiss()
        }
        dialog.window?.setBackgroundDrawableResource(R.color.transparent)
        dialog.show()

    }

    override fun getItemCount() = items.size

    /**
     * Appends to the end and redraws every row through notifyDataSetChanged, so all row numbers
     * are rebound.
     */
    fun addNewInput(
        newInput: Schedule
    ) {
        items.add(newInput)
        notifyDataSetChanged()
    }

    /**
     * Looks up each row's views once when the holder is created.
     */
    class AddScheduleViewHolder(val layout: ConstraintLayout) :
        RecyclerView.ViewHolder(layout) {
        val saveBtn: Button = layout.findViewById(R.id.saveBtn)
        val city1: TextView = layout.findViewById(R.id.city1)
        val leavingTime1Text: TextView = layout.findViewById(R.id.leavingTime1Text)
        val city2: TextView = layout.findViewById(R.id.city2)
        val wallet: EditText = layout.findViewById(R.id.wallet)
        val arrow: ImageView = layout.findViewById(R.id.imageView54)
        val scheduleNo: TextView = layout.findViewById(R.id.scheduleNumber)
    }


    @SuppressLint("SetTextI18n")
    fun showCityOneStartTime(holder: AddScheduleViewHolder) {

        val dialog = Dialog(fragment.requireContext())
        dialog.setContentView(R.layout.pick_time_dialog)
        dialog.findViewById<TextView>(R.id.done).setOnClickListener {
            val hour1 = dialog.findViewById<TimePickerCompact>(R.id.time_picker).hour
            val minute1 = dialog.findViewById<TimePickerCompact>(R.id.time_picker).minute
            val timeFrom = "$hour1:$minute1"

            val hour2 = dialog.findViewById<TimePickerCompact>(R.id.time_picker2).hour
            val minute2 = dialog.findViewById<TimePickerCompact>(R.id.time_picker2).minute
            val timeTo = "$hour2:$minute2"

            if (city2Time) {
                timeToApi2 = timeTo
                timeFromApi2 = timeFrom
            }
            if (city1Time) {
                timeToApi = timeTo
                timeFromApi = timeFrom
            }
            dialog.dismiss()
        }
        dialog.findViewById<TextView>(R.id.cancel).setOnClickListener {
            dialog.dismiss()
        }
        dialog.window?.setBackgroundDrawableResource(R.color.transparent)
        dialog.show()

    }

    /**
     * Offers the next seven days starting today, with a time picker; OK stores the time and the
     * selected day for the field chosen by the leaving flags.
     */
    fun showLeavingDilog(holder: AddScheduleViewHolder) {


        val dialog = Dialog(fragment.requireContext())
        dialog.setContentView(R.layout.leaving_time_dialog)

        var i = 0
        val modelList = ArrayList<Days>()
        // Uses the device's default locale, so dateLocal is the day name for display.
        @SuppressLint("SimpleDateFormat") val simpleDateFormatLocal = SimpleDateFormat("EEEE")

        // US locale fixes day_time to English names regardless of the device language.
        val simpleDateFormat = SimpleDateFormat("EEEE", Locale.US)

        while (i < 7) {
            // A new calendar each pass starts from now, so adding i gives today plus i days.
            val calendar: Calendar = GregorianCalendar()

            calendar.add(Calendar.DATE, i)

            val date1 = simpleDateFormat.format(calendar.time)
            val model = Days()

            val dateLocal = simpleDateFormatLocal.format(calendar.time)
            model.dateLocal = dateLocal

            model.day_time = date1
            modelList.add(model)
            i++
        }

        val adapter = DaysLeavingAdapter(modelList, this, holder)
        val daysRec = dialog.findViewById<RecyclerView>(R.id.daysLeavingRec)
        daysRec.layoutManager = LinearLayoutManager(fragment.requireContext())
        daysRec.adapter = adapter
        dialog.findViewById<TextView>(R.id.okBtn).setOnClickListener {
            val hour1 = dialog.findViewById<TimePickerCompact>(R.id.time_picker).hour
            val minute1 = dialog.findViewById<TimePickerCompact>(R.id.time_picker).minute
            val timeFrom = "$hour1:$minute1"

            val amPm: String
            val hours: Int = hour1
            var hourNew: Int
            // Converts 24-hour to 12-hour: 0 becomes 12 am, 9 becomes 9 am, 12 stays 12 pm, 13
            // becomes 1 pm, 23 becomes 11 pm.
            when {
                hours > 12 -> {
                    hourNew = hours - 12
                    amPm = "pm"
                }
                hours == 0 -> {
                    hourNew = hours + 12
                    amPm = "am"
                }
                hours != 12 -> {
                    hourNew = hours
                    amPm = "am"
                }
                else -> {
                    hourNew = hours
                    amPm = "pm"
                }
            }
            // Zero pads both parts, so 13:5 becomes "01:05 pm" while timeFrom stays "13:5".
            val strHour = if (hourNew < 10) {
                "0$hourNew"
            } else {
                "$hourNew"
            }
            val minutes: Int = minute1
            val strMinute = if (minutes < 10) {
                "0$minutes"
            } else {
                "$minutes"
            }
            Log.i("testHour", timeFrom)
            val formatTime = "$strHour:$strMinute $amPm"
            if (city2LeavingDay) {
                leavingTime2 = timeFrom
            }

            if (city1LeavingDay) {
                // formatTime contains no format specifiers, so String.format returns it unchanged.
                holder.leavingTime1Text.text = String.format(formatTime)
                leavingTime1 = formatTime
                // DaysLeavingAdapter's rowIndex is used as an index into modelList, so it must be
                // between 0 and 6 when OK is pressed.
                leavingDay1 = modelList[adapter.rowIndex].day_time
            }

            dialog.dismiss()
        }


        dialog.findViewById<TextView>(R.id.cancelBtn).setOnClickListener {
            dialog.dismiss()
        }


        dialog.window?.setBackgroundDrawableResource(R.color.transparent)
        dialog.show()
    }

    /**
     * Writes the name into whichever field the flags select; if both flags are true, both fields
     * get it.
     */
    fun setNameOfCity(holder: AddScheduleViewHolder, nameOfCity: String) {
        if (city2Flag) {
            holder.city2.text = nameOfCity
        }
        if (city1Flag) {
            holder.city1.text = nameOfCity
        }
    }
}
