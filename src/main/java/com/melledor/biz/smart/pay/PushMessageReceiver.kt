/*
 * Each message is logged first. It is then dropped if no view model is stored yet. Titles that
 * match no command do nothing.
 */
package com.melledor.biz.smart.pay

import android.util.Log
import com.melledor.biz.library.Const
import com.melledor.biz.library.ServiceInstance
import com.tencent.bugly.beta.Beta

/**
 * Carries out the backend's remote commands: the title is the command, the content its value.
 */
object PushMessageReceiver {
    fun onMessage(title: String, content: String) {
        Log.d("APP", "push message: $title $content")
        val viewModel = ServiceInstance.instance.viewModel ?: return
        when (title) {
            // Content that is not a number, e.g. "abc", is ignored. "8.8" starts a pay of 8.8.
            Const.PUSH_PAY_START -> content.toDoubleOrNull()?.let { viewModel.startPay(it) }
            Const.PUSH_OPEN_SETUP -> viewModel.openSetup()
            Const.PUSH_PAY_CANCEL -> viewModel.cancelPay()
            Const.PUSH_UPDATE_AD -> viewModel.updateAd(0)
            // Both upgrade titles run the same upgrade check.
            Const.PUSH_UPDATE_APP, Const.PUSH_UPGRADE -> Beta.checkUpgrade()
        }
    }
}
