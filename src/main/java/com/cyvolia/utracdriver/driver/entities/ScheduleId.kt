/*
 * Wraps a single schedule identifier string in its own data class.
 */
package com.cyvolia.utracdriver.driver.entities

data class ScheduleId(
        val scheduleId : String
)
