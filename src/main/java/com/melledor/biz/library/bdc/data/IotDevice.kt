/*
 * Gson-mapped IoT device record; the cashier_sn JSON key fills cashierSn, and every field defaults
 * to an empty string or zero.
 */
package com.melledor.biz.library.bdc.data

import com.google.gson.annotations.SerializedName

data class IotDevice(
    var vendor: String = "",
    var sn: String = "",
    var location: String = "",
    @SerializedName("cashier_sn")
    var cashierSn:String = "",
    var address: String = "",
    var ip: String = "",
    var time: Long = 0
)
