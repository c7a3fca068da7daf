/*
 * Gson-mapped ad log record; two snake_case JSON keys map to camel-case properties, and every
 * field defaults to empty or zero.
 */
package com.melledor.biz.library.bdc.data

import com.google.gson.annotations.SerializedName

data class AdLog(
    var sn: String = "",
    var location: String = "",
    @SerializedName("device_sn")
    var deviceSn: String = "",
    var address: String = "",

    @SerializedName("advertiser_sn")
    var advertiserSn: String = "",
    var timestamp: Long = 0
)
