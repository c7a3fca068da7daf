/*
 * Holds the printable details of one order. Gson maps snake_case JSON keys onto fields through
 * SerializedName, while total, payment and sn bind by their own names.
 */
package com.melledor.biz.library

import com.google.gson.annotations.SerializedName

data class Order (
    @SerializedName("merchant_name") var merchantName: String = "",

    @SerializedName("shop_name") var shopName: String = "",

    @SerializedName("customer_name") var customerName: String = "",

    var total: Double = 0.0,

    var payment: String = "",

    @SerializedName("cashier_name") var cashierName: String = "",

    var sn: String = "",

    @SerializedName("shop_telephone") var shopTelephone: String = "",

    @SerializedName("shop_address") var shopAddress: String = "",

    @SerializedName("create_time") var createTime: String = ""
)
