/*
 * Describes a driver's schedule between two cities, each with its own staying window and leaving
 * day and time kept as strings. The @Json annotations map snake_case JSON keys onto camelCase
 * properties; stayingTo1 reads staying_to_1 while stayingTo2 reads staying_to2. ScheduleDate and
 * Driver are decoded as nested objects.
 */
package com.cyvolia.utracdriver.driver.entities

import com.squareup.moshi.Json

data class Scheduler(
// Schedule itself
    @Json(name = "schedule_date")
    val scheduleDate: ScheduleDate,
    val driver: Driver,
    val city1: String,
    val city2: String,
    @Json(name = "staying_from1")
    val stayingFrom1: String,
    @Json(name = "staying_to_1")
    val stayingTo1: String,
    @Json(name = "leaving_time1")
    val leavingTime1: String,
    @Json(name = "leaving_day1")
    val leavingDay1: String,
    @Json(name = "staying_from2")
    val stayingFrom2: String,
    @Json(name = "staying_to2")
    val stayingTo2: String,
    @Json(name = "leaving_time2")
    val leavingTime2: String,
    @Json(name = "leaving_day2")
    val leavingDay2: String,
    // When schedule added
    val createdAt: String,
    val updatedAt: String,
    @Json(name = "objectId")
    val objectID: String
)
