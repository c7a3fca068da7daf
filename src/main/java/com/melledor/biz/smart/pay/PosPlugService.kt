/*
 * Registers one receiver for USB attach, detach and permission broadcasts, and routes each to the
 * pay keyboard or the printer. init registers at most once until close. close unregisters and
 * allows init again. The stored context is the one used to unregister.
 */
package com.melledor.biz.smart.pay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.melledor.biz.library.Const
import com.melledor.biz.library.ServiceInstance
import com.melledor.biz.library.keyboard.PayKeyboard
import com.melledor.biz.library.printer.PrinterService

/**
 * Follows the USB pay keyboard being plugged and unplugged, and opens a keyboard or printer once
 * the user grants it USB permission.
 */
class PosPlugService {
    private var context: Context? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts that carry no device are ignored.
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            val keyboard = PayKeyboard.instance.isDevice(device)
            when (intent.action) {
                // An attached keyboard is opened only when the device params have keyboard equal
                // to 2. With no params loaded, it stays closed. Detach closes it whatever the
                // params.
                UsbManager.ACTION_USB_DEVICE_ATTACHED ->
                    if (keyboard && ServiceInstance.instance.deviceParams?.keyboard == 2) PayKeyboard.instance.init(context)
                UsbManager.ACTION_USB_DEVICE_DETACHED ->
                    if (keyboard) PayKeyboard.instance.close()
                // When permission is granted, the device goes to the keyboard if it matches one,
                // otherwise to the printer if it is a USB printer. A denial does nothing.
                Const.ACTION_USB_PERMISSION ->
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (keyboard) PayKeyboard.instance.init(context)
                        else if (PrinterService.instance.isUsbPrinter(device)) PrinterService.instance.connectUsbDevice(device)
                    }
            }
        }
    }

    fun init(context: Context) {
        // A repeated init is ignored, so the receiver is never registered twice.
        if (this.context != null) return
        this.context = context
        val filter = IntentFilter()
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        filter.addAction(Const.ACTION_USB_PERMISSION)
        context.registerReceiver(receiver, filter)
    }

    fun close() {
        // Forgotten first, so a context that can no longer unregister does not block the next init.
        context?.let { context = null; it.unregisterReceiver(receiver) }
    }

    companion object {
        val instance: PosPlugService by lazy { PosPlugService() }
    }
}
