/*
 * Declares the Retrofit endpoints for customer lookup, ad content and reporting, WeChat and Alipay
 * payments, device auth and updates, logging and cashier info. Each method returns an unexecuted
 * Call, and its body is converted to this package's response types.
 */
package com.melledor.biz.library

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface Api {
    /**
     * The paths have no leading slash, so Retrofit resolves them relative to the base URL and
     * keeps any path prefix it has.
     */
    @GET("customer")
    fun getCustomer(
        @Query("openid") openId: String,
        @Query("sub_openid") subOpenId: String
    ): Call<Customer>

    // content
    @GET("content/ad")
    fun getContentAd(@Query("id") id: Int): Call<AdData>

    /**
     * Both report methods post to the same path: this one sends a string map, and the next sends
     * an AdReportItem array.
     */
    @POST("content/ad/report")
    fun postContentAdReport(@Body params: Map<String, String>): Call<SuccessResponse>

    @POST("content/ad/report")
    fun postContentAdReportForList(@Body items: List<AdReportItem>): Call<SuccessResponse>

    @POST("wechat/facepay")
    fun wechatFacepay(@Body params: Map<String, String>): Call<PayResponse>

    @POST("wechat/micropay")
    fun wechatMicropay(@Body params: Map<String, String>): Call<PayResponse>

    @POST("alipay/pay")
    fun alipayPay(@Body params: Map<String, String>): Call<PayResponse>

    @POST("wechat/facepay/auth")
    fun wechatFacepayAuth(@Body params: Map<String, String>): Call<WxfacepayAuthInfo>

    // auth
    @GET("auth/{sn}")
    fun auth(@Path(value="sn") sn: String): Call<AuthResponse>

    // device
    @PUT("device/{sn}")
    fun putDevice(@Path(value="sn") sn: String, @Body params: Map<String, String>): Call<SuccessResponse>

    // log
    @POST("log")
    fun log(@Body params: Map<String, String>): Call<SuccessResponse>

    // cashier
    @GET("shop/cashier")
    fun getCashier(): Call<Cashier>
}
