/*
 * Holds a payment terminal's screen state as LiveData for fragments to observe, and runs payments
 * by WeChat face pay, WeChat scan code and Alipay scan code through Retrofit calls and the
 * WxPayFace SDK. Face pay needs an authorisation. initWechatFacepayAuthInfo starts the SDK, and
 * wechatFacepayRawdataAuth exchanges SDK raw data for an authInfo, stored with its refresh time in
 * ServiceInstance. A minute timer started at construction renews that authorisation when it is
 * due. createWechatFacepay reads that authInfo and currentPayTotal, so a total must be set first.
 * Outcomes reach the UI through currentPayMessage and currentPayState, and paid orders are printed
 * when a printer is available.
 */
package com.melledor.biz.smart.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.melledor.biz.library.AdData
import com.melledor.biz.library.Cashier
import com.melledor.biz.library.Const
import com.melledor.biz.library.ConstDeviceParams
import com.melledor.biz.library.Customer
import com.melledor.biz.library.PayResponse
import com.melledor.biz.library.ServiceInstance
import com.melledor.biz.library.TtsService
import com.melledor.biz.library.Utils
import com.melledor.biz.library.WxfacepayAuthInfo
import com.melledor.biz.library.printer.PrinterService
import com.tencent.wxpayface.IWxPayfaceCallback
import com.tencent.wxpayface.WxPayFace
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.timer
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CommonViewModel : ViewModel() {
    /**
     * 计时器计数
     */
    val times = MutableLiveData(0)


    /**
     * 收银机信息
     */
    val cashier = MutableLiveData<Cashier>()

    val ver = MutableLiveData<String>()

    // 当前支付总金额， 通知数字显示Fragment启动扫码支付
    val currentPayTotal = MutableLiveData<Double>(0.0)

    // 支付状态 0未支付，1准备支付，2支付中，3支付完成，4支付失败，5微信人脸支付, 6用户取消
    val currentPayState = MutableLiveData<Int>(Const.PAY_STATE_NONE)

    // 支付账户返回的提示信息
    val currentPayMessage = MutableLiveData<String>("")

    // 当前打印POS号， 通知打印小票Fragment启动打印
    val currentPrintPosNumber = MutableLiveData<Int>(0)

    // 打印POS号列表
    val printPosNumberList = listOf("1", "2", "3", "4", "5")

    // 广告数据
    val adData = MutableLiveData<AdData>()

    // 当前会员信息,用于在用扫码请求人脸时读取手机号
    val currentCustomer = MutableLiveData<Customer>()

    // The minute timer, cancelled when this view model is cleared.
    private val timer = Timer("dateTime", false)

    /**
     * The timer starts as soon as the view model is created, so the first authorisation check runs
     * about a second later even if initWechatFacepayAuthInfo has not been called yet.
     */
    init {
        startTime()
    }

    override fun onCleared() {
        // A cancelled java.util.Timer cannot schedule again, so this instance does no further
        // authorisation refreshes once cleared.
        timer.cancel()
    }

    private fun startTime() {
        // The timer runs this task on its own non-daemon thread, so LiveData here is
        // updated with postValue. The first tick comes after 1 s, then one every 60 s. That bounds
        // refresh lateness to about a minute, well inside the 10-minute margin.
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // Each tick adds one to times, so observers see a count that starts at 0 and rises
                // by one per minute after the first second.
                times.postValue(times.value!!.plus(1))

                // 刷新人脸支付授权 (also when face pay is on but no authorisation was obtained yet)
                if ((ServiceInstance.instance.authInfo != null || ServiceInstance.instance.deviceParams?.facepay == ConstDeviceParams.FACEPAY_WXPAY) && Date().time > ServiceInstance.instance.authInfoExpireTime) {
                    // Reached when face pay is in use (an authInfo is held, or the device params
                    // select WeChat face pay) and the stored expiry has passed. With an expiry of
                    // 0 the first tick already qualifies. Failed exchanges leave the expiry
                    // unchanged, so such a device retries every minute until one succeeds.
                    Log.d("APP", "request refresh auth authinfo:${ServiceInstance.instance.authInfoExpireTime}:${Date().time}")
                    wechatFacepayRawdataAuth()
                } else {
                    // Logged on every tick that does not refresh, including when face pay is not
                    // in use at all.
                    Log.d("APP", "authInfoExpireTime reset auth authinfo:${ServiceInstance.instance.authInfoExpireTime}:${Date().time}")
                }
            }
        }, 1000, 60000)
    }

    /**
     * 初始化微信人脸支付
     */
    fun initWechatFacepayAuthInfo(context: Context) {
        // The setup log markers trace the face pay startup chain: 2 here, 1 on SDK init success, 3
        // when raw data arrives, 4 when the server answers.
        Log.i("KEY", "wxface setup = 2 ")
        try {
            // The SDK is initialised with an empty parameter map. A non-null response continues
            // the chain to wechatFacepayRawdataAuth, while a null response only logs and leaves
            // authInfo unset.
            WxPayFace.getInstance().initWxpayface(context, emptyMap(), object : IWxPayfaceCallback() {
                override fun response(info: Map<Any, Any>?) {
                    if (info != null) {
                        Log.i("KEY", "wxface setup = 1 ")
                        Log.i("APP", "人脸认识设备开启成功")

                        wechatFacepayRawdataAuth()
                    } else {
                        Log.i("APP", "人脸认识设备开启失败")
                    }
                }
            })
        } catch (e: Exception) {
            // Any exception thrown by the SDK setup is only logged; no spoken prompt or state
            // change follows.
            Log.i("APP", "无法启动人脸认识设备")
        }


    }

    /**
     * 刷脸支付准备
     */
    fun wechatFacepayRawdataAuth() {
        // Called both at startup and from the timer. Each call asks the SDK for fresh raw data and
        // exchanges it at the server, replacing authInfo and its expiry on success. A failed
        // exchange keeps the previous authInfo and expiry.
        WxPayFace.getInstance().getWxpayfaceRawdata(object : IWxPayfaceCallback() {
            override fun response(info: Map<Any, Any>?) {
                Log.i("KEY", "wxface setup = 3 ")
                info?.let {
                    // An empty rawdata is only logged; the request below is still sent with it.
                    if (info["rawdata"].toString().isEmpty()) {
                        Log.e("APP", "rawdata error empty:${info}")
                    }
                    val data = mapOf("rawdata" to info["rawdata"].toString())
                    ServiceInstance.api().wechatFacepayAuth(data).enqueue(object : Callback<WxfacepayAuthInfo> {
                        override fun onResponse(call: Call<WxfacepayAuthInfo>, response: Response<WxfacepayAuthInfo>) {
                            Log.i("KEY", "wxface setup = 4 ")
                            if (response.isSuccessful) {
                                // The stored authInfo is what createWechatFacepay, stopWxfacePay
                                // and the order reports read.
                                ServiceInstance.instance.authInfo = response.body()!!
                                // 提前10分钟刷新
                                if (ServiceInstance.instance.authInfoExpireTime == 0L) {
                                    // Spoken only while the expiry is still 0, so the ready prompt
                                    // marks a first authorisation; later refreshes see a nonzero
                                    // expiry and stay silent.
                                    TtsService.speak("设备准备就绪")
                                }
                                // The expiry is set 600 s before the server's expiresIn lapses.
                                // For expiresIn 7200, the next refresh becomes due after 6600 s
                                // (110 minutes) and is picked up on the following minute tick. An
                                // expiresIn at or below 600 gives a time at or before now, so the
                                // next tick refreshes again.
                                ServiceInstance.instance.authInfoExpireTime = Date().time + (response.body()!!.expiresIn - 600) * 1000
                            } else {
                                // A rejected exchange keeps the old authInfo and expiry, so the
                                // timer tries again on a later tick once the expiry has passed.
                                Log.d("APP", "微信人脸支付授权失败:${response.errorBody()!!.string()}")
                                TtsService.speak("刷脸支付授权失败")
                            }
                        }

                        override fun onFailure(call: Call<WxfacepayAuthInfo>, t: Throwable) {
                            // A network failure likewise keeps the old state; only the spoken
                            // prompt reports it.
                            TtsService.speak("网络错误，人脸支付授权失败")
                        }
                    })
                } ?: run {
                    // Reached when the SDK delivers a null map; no server call is made.
                    TtsService.speak("无法获取人脸支付授权, 请查看日志")
                }
            }
        })
    }

    /**
     * 关闭人脸支付
     */
    fun stopWxfacePay() {
        Log.d("APP", "stop wxfacepay")
        // Closes the SDK face session with the current device authorisation; when none is held,
        // the authinfo entry is null. The SDK response is only logged.
        WxPayFace.getInstance().stopWxpayface(
                mapOf("authinfo" to ServiceInstance.instance.authInfo?.authinfo),
                object : IWxPayfaceCallback() {
                    override fun response(info: Map<Any, Any>?) {
                        Log.d("APP", info.toString())
                    }
                }
        )
    }

    /**
     * Resets total and state to their starting values. setValue here means callers must be on the
     * main thread.
     */
    fun cancelPay() {
        TtsService.speak("取消支付")
        currentPayTotal.value = 0.0
        currentPayState.value = Const.PAY_STATE_NONE
    }

    /**
     * Sets the total before the state; setValue notifies observers at once, so an observer
     * reacting to PAY_STATE_SCANING already reads the new amount.
     */
    fun startPay(total: Double) {
        TtsService.speak("请扫码或刷脸支付")
        currentPayTotal.value = total
        currentPayState.value = Const.PAY_STATE_SCANING
    }

    /**
     * Same order as startPay, but it switches straight to the face pay state and speaks nothing.
     */
    fun startPayForFace(total: Double) {
        currentPayTotal.value = total
        currentPayState.value = Const.PAY_STATE_WXFACE
    }

    // 打开设置对话框
    var eventOpenSetup: () -> Unit = {}
    /**
     * Forwards to whatever handler the UI assigned to eventOpenSetup; with none assigned, the
     * default lambda does nothing.
     */
    fun openSetup() {
        eventOpenSetup.invoke()
    }


    /**
     * 创建微信人脸支付
     */
    fun createWechatFacepay() {
        // The order number generated here is reused for the face code request, the payment request
        // and the order report, so all three refer to the same trade.
        val outTradeNo = Utils.generateSN()
        // total_fee is in cents, so 12.5 yuan becomes "1250". Rounding rather than truncating
        // matters because doubles are inexact: 0.29 * 100 is 28.999999999999996, which rounds to
        // 29 where toInt would give 28.
        val total = Math.round(currentPayTotal.value!! * 100).toString()
        // Needs a face pay authorisation already fetched by wechatFacepayRawdataAuth; the !!
        // throws when none is held.
        val authInfo = ServiceInstance.instance.authInfo!!
        // 构建请求参数
        val faceCodeRequest: HashMap<String, String> = hashMapOf(
                "face_authtype" to "FACEPAY",                                           // 人脸识别 FACEPAY
                "appid" to authInfo.appid,                                              // 微信支付分配的公众账号ID
                "mch_id" to authInfo.mchId,                                             // 微信支付分配的商户号
                "sub_appid" to authInfo.subAppid,                                       // 微信支付分配的子商户公众账号ID
                "sub_mch_id" to authInfo.subMchId,                                      // 微信支付分配的子商户号
                "store_id" to authInfo.storeId,                                         // 微信支付的门店号
                "authinfo" to authInfo.authinfo,                                       // 设备授权码
                "total_fee" to total,                                                   // 总金额
                "out_trade_no" to outTradeNo,                                           // 商户订单号
                "ask_face_permit" to "1",                                               // 0不需要继续请求刷脸，1需要再顾客同意后请求刷脸
                "ask_ret_page" to "0",                                                  // 0只返回FaceCode，1换回FaceCode支持的所有能力对应的参数,正常情况填0即可
                "face_code_type" to "0",                                                // 人脸凭证类型,正常情况填0即可
        )
        // A telephone entry is added only for a current customer with a non-empty number;
        // otherwise the request goes without it.
        if (currentCustomer.value != null) {
            currentCustomer.value!!.telephone?.let {
                if (it.isNotEmpty()) {
                    faceCodeRequest["telephone"] = it
                }
            }
        }

        // The SDK runs the face capture and answers with a return_code. Only SUCCESS and
        // USER_CANCEL are handled; any other code leaves the pay state unchanged.
        WxPayFace.getInstance().getWxpayfaceCode(faceCodeRequest, object : IWxPayfaceCallback() {
            override fun response(info: Map<Any, Any>?) {
                // Every entry of the SDK reply is logged before it is inspected.
                info!!.map { Log.d("App", "key:${it.key},val:${it.value}") }
                // 获取 return_code 判断返回状态是否成功，SUCCESS表示成功
                val returnCode = info["return_code"].toString()
                // face_code and openid come from the SDK reply, and total_fee is the same cent
                // string that was sent to the SDK.
                if (returnCode == "SUCCESS") {
                    // 使用 face_code 发起支付
                    val facePay = mapOf(
                            "face_code" to info["face_code"].toString(),                // 微信返回的刷脸凭证
                            "openid" to info["openid"].toString(),                      // 微信用户在商户对应appid下的唯一标识
                            "total_fee" to total,                                       // 总金额
                            "out_trade_no" to faceCodeRequest["out_trade_no"].toString(),                     // 商户订单号
                            "body" to "订单支付"                                       // 商品描述
                    )

                    Log.d("APP", "开始支付")

                    // 发起支付请求
                    ServiceInstance.api().wechatFacepay(facePay).enqueue(object : Callback<PayResponse> {
                        override fun onResponse(call: Call<PayResponse>, response: Response<PayResponse>) {
                            // The base fields for updateWxpayfacePayResult are built before the
                            // outcome is known. Each branch below adds payresult, and the update
                            // is sent after all of them.
                            val authInfo = ServiceInstance.instance.authInfo!!
                            val data = hashMapOf(
                                    "appid" to authInfo.appid,                                 // 微信支付分配的公众账号ID
                                    "mch_id" to authInfo.mchId,                                  // 微信支付分配的商户号
                                    "store_id" to authInfo.storeId,                               // 微信支付的门店号
                                    "authinfo" to authInfo.authinfo,                     // 设备授权码
                            )
                            if (response.isSuccessful) {
                                val result = response.body()!!
                                Log.d("APP", result.toString())
                                // On success the order is reported to the SDK, the UI is told
                                // through postValue, and the order is printed.
                                if (result.success) {
                                    // 支付成功 调用 reportOrder({ mch_id: "", sub_mch_id: "", out_trade_no: "" }) 上报订单 和 调用 updateWxpayfacePayResult({payresult: 'SUCCESS'}) 更新授权
                                    data["payresult"] = "SUCCESS"

                                    // 将订单扣款信息上报到微信
                                    val authInfo = ServiceInstance.instance.authInfo!!
                                    val report = mapOf(
                                            "mch_id" to authInfo.mchId,         // 微信支付分配的商户号
                                            "sub_mch_id" to authInfo.subMchId,  // 微信支付分配的子商户号
                                            "out_trade_no" to outTradeNo        // 商户订单号
                                    )
                                    // The report response is only logged; the payment outcome does
                                    // not wait on it.
                                    WxPayFace.getInstance().reportOrder(report, object : IWxPayfaceCallback() {
                                        override fun response(info: Map<Any, Any>?) {
                                            Log.d("App", "订单上报成功")
                                        }
                                    })

                                    // postValue here, unlike setValue in the scan-code paths, so
                                    // these values reach observers later on the main thread.
                                    currentPayMessage.postValue("支付成功")
                                    currentPayState.postValue(Const.PAY_STATE_SUCCESS)


                                    // 打印订单
                                    if (PrinterService.instance.isAvailable()) {
                                        Log.d("APP", "打印订单")
                                        // Prints with the POS number currently chosen, which stays
                                        // 0 until something sets currentPrintPosNumber.
                                        PrinterService.instance.printTemplate(result.order, currentPrintPosNumber.value!!)
                                    } else {
                                        // Without a printer only a log line is written; the
                                        // payment still counts as done.
                                        Log.d("APP", "打印订单失败")
                                    }

                                } else {
                                    // The server answered but declined, so its message is shown
                                    // and the SDK is told ERROR.
                                    Log.d("APP", "支付失败A")
                                    TtsService.speak("支付失败")
                                    currentPayMessage.postValue(result.message)
                                    currentPayState.postValue(Const.PAY_STATE_FAIL)

                                    data["payresult"] = "ERROR"
                                }
                            } else {
                                // For an HTTP error status, the error body text becomes the shown
                                // message.
                                TtsService.speak("支付失败")
                                currentPayMessage.postValue(response.errorBody()!!.string())
                                currentPayState.postValue(Const.PAY_STATE_FAIL)

                                data["payresult"] = "ERROR"
                            }

                            // Runs for every server response, so the SDK learns SUCCESS or ERROR
                            // for each face payment that got an answer.
                            Log.d("APP", "updateWxpayfacePayResult:${data["payresult"]}")
                            // 更新支付结果
                            WxPayFace.getInstance().updateWxpayfacePayResult(data, object : IWxPayfaceCallback() {
                                override fun response(info: Map<Any, Any>?) {
                                    Log.d("APP", "updateWxpayfacePayResult IWxPayfaceCallback")
                                }
                            })
                        }

                        // On a network failure no server reply exists, so the SDK update is built
                        // here directly with payresult ERROR.
                        override fun onFailure(call: Call<PayResponse>, t: Throwable) {
                            t.printStackTrace()
                            TtsService.speak("支付失败")
                            // setValue fits here because Retrofit on Android delivers callbacks on
                            // the main thread.
                            currentPayMessage.setValue("网络错误")
                            currentPayState.setValue(Const.PAY_STATE_FAIL)

                            val authInfo = ServiceInstance.instance.authInfo!!
                            val data = hashMapOf(
                                    "appid" to authInfo.appid,                                 // 微信支付分配的公众账号ID
                                    "mch_id" to authInfo.mchId,                                  // 微信支付分配的商户号
                                    "store_id" to authInfo.storeId,                               // 微信支付的门店号
                                    "authinfo" to authInfo.authinfo,                     // 设备授权码
                                    "payresult" to "ERROR"                                                 // 支付成功 SUCCESS、支付失败 ERROR
                            )
                            // 更新支付结果
                            WxPayFace.getInstance().updateWxpayfacePayResult(data, object : IWxPayfaceCallback() {
                                override fun response(info: Map<Any, Any>?) {
                                    Log.d("APP", "updateWxpayfacePayResult IWxPayfaceCallback")
                                }
                            })
                        }
                    })
                } else if (returnCode == "USER_CANCEL") {        // USER_CANCEL:用户主动取消
                    // Cancelling from the face screen only changes state and speaks;
                    // currentPayTotal keeps its amount.
                    currentPayState.postValue(Const.PAY_STATE_CANCEL)
                    TtsService.speak("取消支付")
                }
            }
        })

    }

    /**
     * Pays with a scanned WeChat code. The state goes to paying first, then the server reply
     * decides success or failure.
     */
    fun createWechatMicropay(code: String) {
        currentPayState.value = Const.PAY_STATE_PAYING

        // The amount is sent as the Double's text in yuan, so 12.5 becomes "12.5", unlike the face
        // path, which sends cents. The order number is freshly generated here.
        val data = mapOf("out_trade_no" to Utils.generateSN(),
                "code" to code,
                "body" to "订单支付",
                "total_fee" to currentPayTotal.value.toString()
        )
        ServiceInstance.api().wechatMicropay(data).enqueue(object : Callback<PayResponse> {
            override fun onResponse(call: Call<PayResponse>, response: Response<PayResponse>) {
                if (response.isSuccessful) {
                    val payResponse = response.body()!!
                    if (payResponse.success) {
                        // 将订单扣款信息上报到微信 (only where face pay holds an authorisation)
                        ServiceInstance.instance.authInfo?.let { authInfo ->
                        val report = mapOf(
                                "mch_id" to authInfo.mchId,         // 微信支付分配的商户号
                                "sub_mch_id" to authInfo.subMchId,  // 微信支付分配的子商户号
                                "out_trade_no" to payResponse.sn        // 商户订单号
                        )
                        // The order report to the SDK runs only when a face pay authInfo is held,
                        // and it uses the sn returned by the server as the trade number.
                        WxPayFace.getInstance().reportOrder(report, object : IWxPayfaceCallback() {
                            override fun response(info: Map<Any, Any>?) {
                                Log.d("App", "订单上报成功")

                            }
                        })
                        }

                        // The spoken amount is the Double's text, so 12.5 is read as 12.5元.
                        currentPayMessage.setValue("支付成功")
                        TtsService.speak("支付成功" + currentPayTotal.value.toString() + "元")
                        currentPayState.setValue(Const.PAY_STATE_SUCCESS)

                        // Without a printer nothing is printed or logged here.
                        if (PrinterService.instance.isAvailable()) {
                            PrinterService.instance.printTemplate(payResponse.order, currentPrintPosNumber.value!!)
                        }
                    } else {
                        currentPayMessage.setValue(payResponse.message)
                        TtsService.speak("支付失败")
                        currentPayState.setValue(Const.PAY_STATE_FAIL)
                    }
                } else {
                    // For an HTTP error the raw error body text is shown as the message.
                    currentPayMessage.setValue(response.errorBody()!!.string())
                    TtsService.speak("支付失败")
                    currentPayState.setValue(Const.PAY_STATE_FAIL)
                }
            }

            // Network errors show a fixed message and set the failed state.
            override fun onFailure(call: Call<PayResponse>, t: Throwable) {
                currentPayMessage.setValue("网络错误")
                TtsService.speak("支付失败")
                currentPayState.setValue(Const.PAY_STATE_FAIL)
            }
        })
    }

    /**
     * Same flow as createWechatMicropay for an Alipay code, but without any SDK order report.
     */
    fun createAlipay(code: String) {
        currentPayState.value = Const.PAY_STATE_PAYING

        val data = mapOf("out_trade_no" to Utils.generateSN(),
                "code" to code,
                "body" to "订单支付",
                "total_fee" to currentPayTotal.value.toString()
        )
        ServiceInstance.api().alipayPay(data).enqueue(object : Callback<PayResponse> {
            override fun onResponse(call: Call<PayResponse>, response: Response<PayResponse>) {
                if (response.isSuccessful) {
                    val payResponse = response.body()!!
                    if (payResponse.success) {
                        currentPayMessage.setValue("支付成功")
                        TtsService.speak("支付成功" + currentPayTotal.value.toString() + "元")
                        currentPayState.setValue(Const.PAY_STATE_SUCCESS)
                        if (PrinterService.instance.isAvailable()) {
                            PrinterService.instance.printTemplate(payResponse.order, currentPrintPosNumber.value!!)
                        }
                    } else {
                        currentPayMessage.setValue(payResponse.message)
                        TtsService.speak("支付失败")
                        currentPayState.setValue(Const.PAY_STATE_FAIL)
                    }
                } else {
                    currentPayMessage.setValue(response.errorBody()!!.string())
                    TtsService.speak("支付失败")
                    currentPayState.setValue(Const.PAY_STATE_FAIL)
                }
            }

            override fun onFailure(call: Call<PayResponse>, t: Throwable) {
                currentPayMessage.setValue("网络错误")
                TtsService.speak("支付失败")
                currentPayState.setValue(Const.PAY_STATE_FAIL)
            }
        })
    }

    /**
     * Shows the face pay dialog without touching the total, so it relies on an amount set earlier.
     */
    fun clickWxfacePay() {
        // 启用人脸支付对话框提示，等待付款
        currentPayState.value = Const.PAY_STATE_WXFACE
    }

    /**
     * Fetches the ad content for id. A non-success status clears adData to null, while a network
     * failure only prints the trace and keeps the previous ad.
     */
    fun updateAd(id: Int) {
        ServiceInstance.api().getContentAd(id).enqueue(object : Callback<AdData> {
            override fun onResponse(call: Call<AdData>, response: Response<AdData>) {
                if (response.isSuccessful) {
                    adData.value = response.body()!!
                } else {
                    adData.value = null
                }
            }

            override fun onFailure(call: Call<AdData>, t: Throwable) {
                t.printStackTrace()
            }
        })
    }

    /**
     * Copies the server's cashier record into the observable cashier and into ServiceInstance,
     * where other code can read it without observing. Failures and error statuses change neither.
     */
    fun getCashier() {
        // 获取全局POS信息
        ServiceInstance.api().getCashier().enqueue(object : Callback<Cashier> {
            override fun onResponse(call: Call<Cashier>, response: Response<Cashier>) {
                if (response.isSuccessful) {
                    cashier.value = response.body()!!
                    ServiceInstance.instance.cashier = response.body()!!
                }
            }

            override fun onFailure(call: Call<Cashier>, t: Throwable) {

            }
        })

    }
}
