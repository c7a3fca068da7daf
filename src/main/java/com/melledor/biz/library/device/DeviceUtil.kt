/*
 * Holds one shared peripheral configuration, reached through the lazy instance, which setSn fills
 * from the first five characters of the device serial. Fields start as USB scanner and printer,
 * keyboard type 1, default keyboard mode, no sub-LCD and camera scan off. setSn overwrites only
 * the fields its matching prefix lists, so other fields keep earlier values. Reading fields before
 * setSn gives the defaults.
 */
package com.melledor.biz.library.device

class DeviceUtil {
    private var deviceSn: String = ""

    //键盘类型
    var keyboardType = 1
    var scannerType = DEVICE_TYPE_USB
    var scannerSerialPath = ""
    var printerType = DEVICE_TYPE_USB

    //0:默认，1：通用方式
    var keyboardMode = KEYBOARD_MODE_DEFAULT
    /**
     * setSn never sets subLcdWidth or subLcdHeight.
     */
    var subLcd = SUB_LCD_NONE
    var subLcdWidth = 0
    var subLcdHeight = 0


    //是否通过摄像头获取顾客主扫，默认为false
    var cameraScanMode = false

    /**
     * 设置设备SN，并按SN前5位配置键盘、扫码器、打印机等外设类型。
     */
    fun setSn(sn: String) {
        // Only serials of six or more characters are used. Shorter or empty input leaves deviceSn
        // and every field unchanged, so "BVAL2" alone is ignored.
        if (sn.isNotEmpty() && sn.length > 5) {
            deviceSn = sn

            // A prefix with no branch changes only deviceSn. For example, "YKAQ2…" sets a serial
            // scanner and the GOODCHIP sub-LCD but leaves keyboardMode and cameraScanMode as they
            // were.
            when (deviceSn.substring(0, 5)) {
                "BVAL2" -> {
                    keyboardType = 2
                    scannerType = DEVICE_TYPE_USB
                    printerType = DEVICE_TYPE_USB

                }
                "JSAZ2" -> {
                    keyboardType = 2
                    scannerType = DEVICE_TYPE_USB
                    printerType = DEVICE_TYPE_USB
                    keyboardMode = KEYBOARD_MODE_DEFAULT
                    cameraScanMode = false
                }
                "YKAQ2" -> {
                    keyboardType = 2
                    scannerType = DEVICE_TYPE_SERIAL
                    printerType = DEVICE_TYPE_USB
                    subLcd = SUB_LCD_GOODCHIP
                }
                "GHAG7" -> {
                    keyboardType = 1
                    scannerType = DEVICE_TYPE_CAMERA
                    printerType = DEVICE_TYPE_SERIAL
                    subLcd = SUB_LCD_GOODCHIP
                }
                "KSAS1" -> {//KSAS1
                    keyboardType = 2

                }
                "NEAS1" -> {//NEAS1
                    keyboardType = 2

                }
                "JGAJ2" -> {//JGAJ2
                    keyboardType = 2
                    scannerType = DEVICE_TYPE_SERIAL
                    printerType = DEVICE_TYPE_USB
                    // Only this branch sets scannerSerialPath, so other prefixes keep its previous
                    // value.
                    scannerSerialPath = "/dev/ttyACM0"
                    keyboardMode = KEYBOARD_MODE_JG
                }
            }
        }
    }

    companion object {
        const val STATUS_ENABLE = 1
        const val STATUS_DISABLE = 0
        const val DEVICE_TYPE_USB = 1
        const val DEVICE_TYPE_SERIAL = 2
        const val DEVICE_TYPE_CAMERA = 3

        const val DEVICE_TYPE_NONE = 0

        const val SUB_LCD_NONE = 0
        const val SUB_LCD_GOODCHIP = 1

        const val KEYBOARD_MODE_DEFAULT = 0
        const val KEYBOARD_MODE_JG = 1//通用串口方式

        // Singleton instance of DeviceUtil
        val instance: DeviceUtil by lazy { DeviceUtil() }
    }
}
