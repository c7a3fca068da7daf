/*
 * Describes one ad report entry, which Api.postContentAdReportForList posts as part of a JSON
 * array.
 */
package com.melledor.biz.library

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, and an item
 * can be created empty and then filled in through its var properties.
 */
data class AdReportItem(
    var id: Int = 0,
    var time: Int = 0,
    @SerializedName("template_id") var templateId: Int = 0,
    @SerializedName("serve_id") var serveId: Int = 0,
    @SerializedName("shop_id") var shopId: Int = 0,
    @SerializedName("cashier_id") var cashierId: Int = 0,
    @SerializedName("merchant_id") var merchantId: Int = 0,
    @SerializedName("device_sn") var deviceSn: String = ""
)
