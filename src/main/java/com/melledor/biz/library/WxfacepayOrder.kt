/*
 * Carries an order's identifiers and total fee; Gson uses SerializedName to map snake_case JSON
 * keys such as total_fee onto these properties.
 */
package com.melledor.biz.library

import com.google.gson.annotations.SerializedName

data class WxfacepayOrder(
    val appid: String,
    @SerializedName("mch_id")
    val mchId: String,
    @SerializedName("sub_mch_id")
    val subMchId: String,
    @SerializedName("sub_appid")
    val subAppid: String,
    @SerializedName("out_trade_no")
    val outTradeNo: String,
    @SerializedName("store_id")
    val storeId: String,
    @SerializedName("total_fee")
    val totalFee: Int
)
