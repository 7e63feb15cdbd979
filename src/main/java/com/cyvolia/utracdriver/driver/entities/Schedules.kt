/*
 * Wraps a list of Schedule values so they travel as one object.
 */
package com.cyvolia.utracdriver.driver.entities

data class Schedules(
        val listOfSchedules : List<Schedule>
)
