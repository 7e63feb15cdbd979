/*
 * Pairs a payment count with the list of matching results.
 */
package com.cyvolia.utracdriver.driver.entities

data class PaymentResponse(
    val countOfPayments: Int,
    val results: List<Result>
)
