/*
 * Reply body of the report calls, which LogCallback only logs.
 */
package com.melledor.biz.library

data class SuccessResponse(
    val success: Boolean,
    val message: String,
)
