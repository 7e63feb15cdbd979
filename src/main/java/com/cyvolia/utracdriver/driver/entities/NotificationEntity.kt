/*
 * Holds one notification linked to an order. It is built either empty with defaults or filled in
 * one call by the secondary constructor, and its type stays -1 until it is set.
 */
package com.cyvolia.utracdriver.driver.entities

import java.util.Date

class NotificationEntity() {
    var notificationId: String = ""
    var orderId: String = ""
    var type: Int = -1
        private set
    var title: String = ""
    var desc: String = ""
    var date: Date = Date()
    var imageUrl: String = ""

    constructor(
        notifId: String, orderId: String, type: Int, title: String,
        desc: String, date: Date, imageUrl: String
     ) : this() {
        this.notificationId = notifId
        this.orderId = orderId
        this.type = type
        this.title = title
        this.desc = desc
        this.date = date
        this.imageUrl = imageUrl
    }

    // The type is received as text and stored as a number
    fun setType(type: String) {
        // parseInt throws NumberFormatException on non-numeric text, and type then keeps its old
        // value.
        this.type = Integer.parseInt(type)
    }

}
