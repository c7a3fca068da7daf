package com.melledor.biz.smart.pay

import android.app.Application
import android.content.Context
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.facebook.drawee.backends.pipeline.Fresco
import com.melledor.biz.library.ServiceInstance
import com.melledor.biz.library.TtsService

/**
 * Starts the image loader, the voice, the shared state (the backend address is the "server_url"
 * setting) and the push channel.
 */
open class SmartPayApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Fresco.initialize(this)
        TtsService.init(this)
        val prefs = getSharedPreferences("smartpay_config", Context.MODE_PRIVATE)
        ServiceInstance.instance.init(this, prefs.getString("server_url", null) ?: getString(R.string.server_url))
        val push = PushServiceFactory.getCloudPushService()
        push.setMessageReceiver(PushMessageReceiver::onMessage)
        push.register(this, null)
    }
}
