/*
 * Holds face-pay authorization data for Gson; SerializedName maps the snake_case JSON keys onto
 * the camelCase properties.
 */
package com.melledor.biz.library

import com.google.gson.annotations.SerializedName

data class WxfacepayAuthInfo(
    val authinfo: String,
    @SerializedName("expires_in")
    val expiresIn: Int,
    val appid: String,
    @SerializedName("mch_id")
    val mchId: String,
    @SerializedName("sub_appid")
    val subAppid: String,
    @SerializedName("sub_mch_id")
    val subMchId: String,
    @SerializedName("store_id")
    val storeId: String
)
