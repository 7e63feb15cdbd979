/*
 * Mutable holder pairing an order ID with coordinates and address parts.
 */
package com.cyvolia.utracdriver.driver.entities

class UpdateLocationEntity(var orderID:String ="",var latitude:Double = 0.0,var longitude:Double=0.0,var street:String ="",var buildingNum:String = "",var floorNum:String ="",var flatNum:String=""){
}
