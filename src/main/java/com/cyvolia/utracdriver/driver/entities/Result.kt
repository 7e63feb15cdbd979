/*
 * Holds the accepted, processing and rejected flags alongside order, phone, identifier, content
 * and timestamp strings for one record.
 */
package com.cyvolia.utracdriver.driver.entities

data class Result(
        val accepted: Boolean,
        val content: String,
        val createdAt: String,
        val driver_phone: String,
        val objectId: String,
        val order_number: String,
        val processing: Boolean,
        val rejected: Boolean,
        val updatedAt: String
)
