/*
 * Describes one queued order for display, including its wait time and line items.
 */
package com.eltaza.display

data class DisplayOrder(
    val orderNo: String,
    val pickupNo: String,
    val table: String,
    val status: String,
    val time: String,
    val waitSeconds: Int,
    val calledAt: String,
    val items: List<DisplayOrderItem>
)
