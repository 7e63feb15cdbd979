/*
 * Holds several date strings for one day and carries it through an Android Parcel, where only
 * day_time is written and read back, so writeToParcel and the Parcel constructor must stay in
 * step.
 */
package com.cyvolia.utracdriver.driver.entities

import android.os.Parcel
import android.os.Parcelable

class Days() : Parcelable {
    lateinit var date: String
    lateinit var dateLocal: String
    lateinit var day_timeFomrat_dash: String

    lateinit var day_time: String

    constructor(parcel: Parcel) : this() {
        // Appending an empty string turns a null read into the text "null", so day_time is always
        // initialized after unparcelling.
        day_time = parcel.readString() + ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(day_time)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Days> {
        override fun createFromParcel(parcel: Parcel): Days {
            return Days(parcel)
        }

        override fun newArray(size: Int): Array<Days?> {
            return arrayOfNulls(size)
        }
    }


}
