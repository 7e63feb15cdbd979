/*
 * Describes one driver record with ratings, earnings, balance and car details, parsed from JSON by
 * Moshi. The @Json annotations map keys such as "type", "__type" and "objectId" onto differently
 * named properties.
 */
package com.cyvolia.utracdriver.driver.entities

import com.squareup.moshi.Json

data class Driver(
    val devicetoken: String,
    val emailVerified: Boolean,
    val verified: Boolean,
    val available: Boolean,
    val nickname: String,
    val username: String,
    @Json(name = "type") val driverType: String,
    val createdAt: String,
    val updatedAt: String,
    val active: Boolean,
    val carcolor: String,
    val cartype: String,
    val buyerratings: Long,
    val shopratings: Long,
    val numofbuyerratings: Long,
    val numofshopratings: Long,
    val earnigs: Long,
    val balance: Long,
    @Json(name = "nickname_search") val nicknameSearch: String,
    @Json(name = "objectId") val objectID: String,
    @Json(name = "__type") val type: String,
    val className: String
)
