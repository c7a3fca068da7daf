/*
 * Holds one advertisement parsed from JSON; the annotated fields map snake_case keys such as
 * video_file and serve_id to camelCase properties.
 */
package com.melledor.biz.library

import com.google.gson.annotations.SerializedName

data class Ad(
    val id: Int,
    val type: Int,
    val image: String,
    val video: String,
    val sn: String,
    @SerializedName("video_file")
    val videoFile:String,
    @SerializedName("serve_id")
    val serveId: Int,
    @SerializedName("template_id")
    val templateId: Int,
    @SerializedName("advertiser_id")
    val advertiserId: Int,
    @SerializedName("advertiser_sn")
    val advertiserSn: String
)
