/*
 * Pairs a success flag, message and sn with an Order.
 */
package com.melledor.biz.library

data class PayResponse(
    val id: Int,
    val success: Boolean,
    val message: String,
    val sn: String,
    val order: Order,
)
