/*
 * The companion object keeps one mutable Schedule list shared across the whole process.
 */
package com.cyvolia.utracdriver.driver.entities

class TestServerMurad {
    companion object {
        val scheduleList : ArrayList<Schedule> = ArrayList()
    }
}
