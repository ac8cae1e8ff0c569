/*
 * Describes one line item of a displayed order: name, quantity and taste.
 */
package com.eltaza.display

data class DisplayOrderItem(
    val name: String,
    val qty: Int,
    val taste: String
)
