/*
 * Holds cashier, shop, merchant and device details for Gson; annotated fields map snake_case JSON
 * keys, and every property defaults to zero or an empty string.
 */
package com.melledor.biz.library

import com.google.gson.annotations.SerializedName

data class Cashier(
    var cashierId:Int = 0,
    @SerializedName("cashier_name")
    var cashierName:String = "",
    var shopId:Int = 0,
    @SerializedName("shop_name")
    var shopName:String = "",
    var merchantId:Int = 0,
    @SerializedName("merchant_name")
    var merchantName:String="",
    @SerializedName("device_sn")
    var deviceSn:String = "",
    val telephone: String="",
    val address: String="",
    val sn: String=""
)
