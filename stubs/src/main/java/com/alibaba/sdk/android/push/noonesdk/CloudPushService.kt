// Stand-in for the push SDK (not served): only the members this app calls, plus deliver(),
// through which a run sends a push message to the device.
package com.alibaba.sdk.android.push.noonesdk

import android.content.Context
import android.os.Handler
import android.os.Looper

class CloudPushService internal constructor() {
    @Volatile
    private var channelOn = false

    @Volatile
    private var receiver: ((title: String, content: String) -> Unit)? = null

    /** Registers the device and turns the push channel on. */
    @Suppress("UNUSED_PARAMETER")
    fun register(context: Context, callback: CommonCallback?) {
        channelOn = true
        callback?.onSuccess("registered")
    }

    /** Messages delivered while the channel is off are dropped. */
    fun turnOffPushChannel(callback: CommonCallback?) {
        channelOn = false
        callback?.onSuccess("push channel off")
    }

    /** [receiver] gets each message's title and content on the main looper. */
    fun setMessageReceiver(receiver: (title: String, content: String) -> Unit) {
        this.receiver = receiver
    }

    /**
     * A message arrives from the push server: handed to the receiver on the main looper when the
     * channel is on and a receiver is set. Returns whether it was handed on.
     */
    fun deliver(title: String, content: String): Boolean {
        val target = receiver
        if (!channelOn || target == null) return false
        Handler(Looper.getMainLooper()).post { target(title, content) }
        return true
    }
}
