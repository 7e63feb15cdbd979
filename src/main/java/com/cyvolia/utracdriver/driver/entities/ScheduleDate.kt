/*
 * Moshi maps the JSON key __type onto type; iso holds the date text.
 */
package com.cyvolia.utracdriver.driver.entities

import com.squareup.moshi.Json

data class ScheduleDate(
        @Json(name = "__type")
        val type: String,
        val iso: String
)
