/*
 * Holds one process-wide ServiceInstance, reached through instance, whose public fields other code
 * reads and writes directly. init must run before the first api() call. It stores the base address
 * and drops any Api already built, so the next api() builds a Retrofit client against that
 * address. Each request from that client reads the current token when it is sent. reportAd and
 * reportLocation fill their request bodies from the shared cashier, location and SN, and only log
 * the outcome.
 */
package com.melledor.biz.library

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.melledor.biz.library.device.DeviceUtil
import com.melledor.biz.smart.viewmodel.CommonViewModel
import com.tencent.map.geolocation.TencentLocation
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The terminal's shared state (device SN, login token, device params, face-pay auth, cashier,
 * location) and its backend Api, whose callbacks run on the main thread.
 */
class ServiceInstance {
    /**
     * Empty means requests go out with no Authorization header. The interceptor reads this per
     * request, so changing the token needs no new Api.
     */
    var token = ""
    var deviceParams: DeviceParams? = null
    var authInfo: WxfacepayAuthInfo? = null
    var authInfoExpireTime = 0L
    var cashier: Cashier? = null
    var location: TencentLocation? = null
    var viewModel: CommonViewModel? = null
    var deviceSN = ""
        private set
    var verName = ""
        private set
    private var serverUrl = ""
    private var api: Api? = null

    /**
     * serverUrl is the backend's base address, ending in "/".
     */
    fun init(context: Context, serverUrl: String) {
        this.serverUrl = serverUrl
        // Dropped so that api() rebuilds against the new serverUrl. Without this, a second init,
        // as the tests do to switch servers, would keep the old base address.
        api = null
        // Build.getSerial throws SecurityException when the phone-state permission is missing, and
        // Build.SERIAL is used instead.
        deviceSN = try {
            Build.getSerial()
        } catch (e: SecurityException) {
            Build.SERIAL
        }
        // A null versionName is stored as empty.
        verName = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        DeviceUtil.instance.setSn(deviceSN)
    }

    private fun createApi(): Api {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            // The header is added only when token is non-empty, e.g. token "abc" gives
            // "Authorization: Bearer abc".
            chain.proceed(if (token.isEmpty()) request else request.newBuilder().header("Authorization", "Bearer $token").build())
        }.build()
        // Retrofit callbacks are posted to this main-thread Handler, so Callback code may touch
        // views and LiveData directly.
        val handler = Handler(Looper.getMainLooper())
        return Retrofit.Builder()
            .baseUrl(serverUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { handler.post(it) }
            .build()
            .create(Api::class.java)
    }

    fun reportAd(ad: Ad) {
        // time is Unix seconds cut to Int. Shop, cashier and merchant ids fall back to 0 while no
        // cashier is set. The item is sent as a one-element list.
        val item = AdReportItem(
            id = ad.id,
            time = (System.currentTimeMillis() / 1000).toInt(),
            templateId = ad.templateId,
            serveId = ad.serveId,
            shopId = cashier?.shopId ?: 0,
            cashierId = cashier?.cashierId ?: 0,
            merchantId = cashier?.merchantId ?: 0,
            deviceSn = deviceSN
        )
        api().postContentAdReportForList(listOf(item)).enqueue(LogCallback("ad report"))
    }

    fun reportLocation() {
        // Nothing is sent until some code has stored a location.
        val location = location ?: return
        // Coordinates are sent as decimal strings, e.g. 30.25 becomes "30.25", and a null address
        // becomes empty.
        val params = mapOf(
            "latitude" to location.latitude.toString(),
            "longitude" to location.longitude.toString(),
            "address" to (location.address ?: "")
        )
        // The device is addressed by the SN captured in init.
        api().putDevice(deviceSN, params).enqueue(LogCallback("location report"))
    }

    /**
     * Logs the status code and body, or the failure message. The result never changes any state.
     */
    private class LogCallback(val name: String) : Callback<SuccessResponse> {
        override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {
            Log.d("APP", "$name: ${response.code()} ${response.body()}")
        }

        override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
            Log.d("APP", "$name failed: ${t.message}")
        }
    }

    companion object {
        val instance: ServiceInstance by lazy { ServiceInstance() }

        /**
         * Builds the Api on first use after init and returns that same Api until init runs again.
         */
        fun api(): Api {
            if (instance.api == null) instance.api = instance.createApi()
            return instance.api!!
        }
    }
}
