/*
 * Result of the auth/{sn} request: a success flag with message and error code, a token, shop,
 * merchant and cashier ids, and nested DeviceParams.
 */
package com.melledor.biz.library

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    val success: Boolean,
    val message: String,
    val token: String,
    val qrcode: String,
    val title: String,
    @SerializedName("error_code")
    val errorCode: String,
    @SerializedName("shop_id")
    val shopId: Int,
    @SerializedName("merchant_id")
    val merchantId: Int,
    @SerializedName("cashier_id")
    val cashierId: Int,
    @SerializedName("device_params")
    val deviceParams: DeviceParams
)
