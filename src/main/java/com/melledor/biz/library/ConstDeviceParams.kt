/*
 * Integer and string codes for device settings: printer paper widths, the channel a peripheral
 * connects through, and which face payment is available.
 */
package com.melledor.biz.library

class ConstDeviceParams {
    companion object {
        //printer size
        const val PRINTER_SIZE_58="58"
        const val PRINTER_SIZE_80="80"
        //channels
        const val DEVICE_TYPE_NONE=0
        const val DEVICE_TYPE_USB=1
        const val DEVICE_TYPE_SERIAL=2
        const val DEVICE_TYPE_CAMERA=3
        const val DEVICE_TYPE_SUNMI=4
        const val DEVICE_TYPE_USBAPI=5
        const val DEVICE_TYPE_WXFACE_CAMERA=6

        //if have facepay
        const val FACEPAY_NONE=0
        const val FACEPAY_WXPAY=1
        const val FACEPAY_ALIPAY=2

    }
}
