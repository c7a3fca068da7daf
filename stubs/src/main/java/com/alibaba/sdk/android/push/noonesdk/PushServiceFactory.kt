// Stand-in for the push SDK (not served): hands out the one push service of the process.
package com.alibaba.sdk.android.push.noonesdk

object PushServiceFactory {
    private val service = CloudPushService()

    @JvmStatic
    fun getCloudPushService(): CloudPushService = service
}
