/*
 * Customer identity record for Gson; only subOpenid maps a snake_case key, and all fields default.
 */
package com.melledor.biz.library

import com.google.gson.annotations.SerializedName

data class Customer(
    var id:Int=0,
    var nickname:String="",
    var openid:String="",
    @SerializedName("sub_openid")
    var subOpenid:String="",
    var telephone:String=""
)
