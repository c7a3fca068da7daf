/*
 * Finds a USB printer, gets permission for it, holds one open connection to it, and sends receipt
 * bytes over its bulk OUT endpoint. Callers use the shared instance and start with init(), which
 * scans attached devices, or with open(device). initDevice() stores the interface and endpoint
 * that connect() claims and send() writes to, so it must succeed before either runs. Without
 * permission, open() only sends a permission request and does not connect. printTemplate() builds
 * one byte buffer with PrinterUtils and sends it in a single bulk transfer.
 */
package com.melledor.biz.library.printer

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log
import com.melledor.biz.library.Const
import com.melledor.biz.library.Order
import com.melledor.biz.library.PrinterUtils
import com.melledor.biz.library.ServiceInstance
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Formatter
import java.util.Locale

class PrinterPosUsb {

    private var device: UsbDevice? = null
    private var usbManager: UsbManager? = null
    private var usbInterface: UsbInterface? = null
    private var usbEndpoint: UsbEndpoint? = null
    private var connection: UsbDeviceConnection? = null
    private var context: Context? = null

    companion object {
        /**
         * One lazily created shared instance, so all callers see the same connection state.
         */
        val instance: PrinterPosUsb by lazy { PrinterPosUsb() }
    }

    /**
     * Only connect() reports through this callback, when opening or claiming the device throws.
     */
    var onException: ((e: Exception) -> Unit) = {}
    /**
     * Called after a new connection is stored, so isAvailable() is already true inside it.
     */
    var onAvailable: (() -> Unit) = {}
    var onClose: (() -> Unit) = {}

    fun init(context: Context) {
        this.context = context

        // 获取USB设备列表
        usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // Each device that has a printer-class interface with a bulk OUT endpoint is passed to
        // open(). If several match, each later one replaces the earlier connection.
        val deviceList: HashMap<String, UsbDevice> = usbManager!!.deviceList
        for (item in deviceList) {
            val name: String = item.value.deviceName
            val deviceId = item.value.deviceId
            Log.d("APP", "$name:$deviceId:${item.value.productId}")
            device = item.value
            if (initDevice()) {
                Log.d("APP", "is printer")
                open()
            }
        }
    }

    /**
     * Check a device with isPrinterDevice() first if needed. When initDevice() finds no matching
     * interface, nothing is opened.
     */
    fun open(device: UsbDevice) {
        this.device = device
        if (initDevice()) open()
    }

    fun open() {

        // Uses the device and manager set by init() or open(device). After close() clears the
        // device, one of those must run again.
        val permissionSuccess = usbManager!!.hasPermission(device)

        if (permissionSuccess) {
            Log.d("APP", "start connect")
            connect()
        } else {
            Log.d("APP", "start connect permissionIntent")
            try {
                // 请求连接该USB设备的权限
                val permissionIntent = PendingIntent.getBroadcast(context, Const.REQUEST_CODE_USB_DEVICE, Intent(Const.ACTION_USB_PERMISSION).setPackage(context!!.packageName), PendingIntent.FLAG_MUTABLE)
                usbManager!!.requestPermission(device, permissionIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    fun connect() {
        try {
            // The new connection is opened and claimed before the old one is closed. Reconnecting
            // therefore closes the earlier handle rather than leaking it.
            val conn = usbManager!!.openDevice(device!!)
            if (conn != null) {
                Log.d("APP", "print connect success")
                // force = true lets Android detach a kernel driver bound to the interface so this
                // app can claim it.
                conn.claimInterface(usbInterface, true)
                connection?.close()
                connection = conn
                onAvailable()
            } else {
                // A failed open leaves the class unavailable, and onAvailable is not called.
                connection = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            onException(e)
        }
    }

    /**
     * Both fields are cleared even when closing throws, so the class always ends unavailable.
     */
    fun close() {
        try {
            connection?.close()
            connection = null
            device = null
        } catch (e: Exception) {
            connection = null
            device = null
        }
    }

    /**
     * 初始化USB设备
     */
    private fun initDevice(): Boolean {
        // The first printer-class interface with an OUT bulk endpoint wins. If nothing matches, the
        // previously stored interface and endpoint are left as they were.
        for (i in 0 until device!!.interfaceCount) {
            val usbInterface = device!!.getInterface(i)
            // 获取设备接口的类型，interfaceClass=7为打印机
            if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
                // 从接口中找到输出端点
                for (j in 0 until usbInterface.endpointCount) {
                    val usbEndpoint = usbInterface.getEndpoint(j)
                    // USB_DIR_OUT 主机->设备
                    if (usbEndpoint.direction == UsbConstants.USB_DIR_OUT) {  // 是输出端点
                        if (usbEndpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {  // 是Bulk类型
                            this.usbInterface = usbInterface
                            this.usbEndpoint = usbEndpoint
                            return true
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * 检测该设备是否为打印机设备
     */
    fun isPrinterDevice(device: UsbDevice): Boolean {
        // Uses the same search as initDevice() but stores nothing, so it can test a device before
        // open(device) changes state.
        for (i in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(i)
            // 获取设备接口的类型，interfaceClass=7为打印机
            if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
                // 从接口中找到输出端点
                for (j in 0 until usbInterface.endpointCount) {
                    val usbEndpoint = usbInterface.getEndpoint(j)
                    // USB_DIR_OUT 主机->设备
                    if (usbEndpoint.direction == UsbConstants.USB_DIR_OUT) {  // 是输出端点
                        if (usbEndpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {  // 是Bulk类型
                            return true
                        }
                    }
                }
            }
        }
        return false
    }

    private fun send(data: ByteArray): Boolean {
        // Waits up to 5000 ms. bulkTransfer returns the number of bytes written, or a negative
        // value on failure.
        val result = connection?.bulkTransfer(usbEndpoint, data, data.size, 5000)
        // 此处返回的result 为实际写入的数据大小
        if (result == null) {
            throw NullPointerException()
        }
        // A result of 0 counts as failure, the same as a negative one.
        return if (result > 0) {
            Log.d("APP", "发送" + result + "字节数据")
            true
        } else {
            Log.d("APP", "发送失败！ $result")
            false
        }
    }

    /**
     * 是否可用
     */
    fun isAvailable(): Boolean {
        return connection != null
    }

    /**
     * Throws when there is no connection. A failed transfer, however, returns quietly.
     */
    @Throws(Throwable::class)
    fun printTemplate(order: Order) {
        // The receipt is built in one list so the whole job goes out in a single transfer.
        val bytes = ArrayList<Byte>()
        bytes.addAll(PrinterUtils.selectChineseCharModel())
        bytes.addAll(PrinterUtils.setAlignment(1))
        bytes.addAll(PrinterUtils.setFontSize(1))
        bytes.addAll(PrinterUtils.printLineText(order.merchantName))
        bytes.addAll(PrinterUtils.setFontSize(0))
        bytes.addAll(PrinterUtils.setAlignment(0))
        bytes.addAll(PrinterUtils.printLineText("\n门店：${order.shopName}"))
        bytes.addAll(PrinterUtils.printLineText("电话：${order.shopTelephone}"))
        bytes.addAll(PrinterUtils.printLineText("地址：${order.shopAddress}"))
        bytes.addAll(PrinterUtils.printLineText("--------------------------------"))

        // Label column 6 wide, value column 25 wide. For example, "单号" sits in the first 6
        // positions and the order number fills the following 25.
        val widths = intArrayOf(6, 25)
        val aligns = intArrayOf(0, 2)
        bytes.addAll(PrinterUtils.printColumnsText(arrayOf("收银", order.cashierName), widths, aligns))
        bytes.addAll(PrinterUtils.printColumnsText(arrayOf("单号", order.sn), widths, aligns))
        bytes.addAll(PrinterUtils.printColumnsText(arrayOf("会员", order.customerName), widths, aligns))
        // "%.2f" gives two decimals, so a total of 12.5 prints as 12.50.
        bytes.addAll(PrinterUtils.printColumnsText(arrayOf("金额", Formatter().format("%.2f", order.total).toString()), widths, aligns))
        bytes.addAll(PrinterUtils.printColumnsText(arrayOf("支付", order.payment), widths, aligns))
        bytes.addAll(PrinterUtils.printColumnsText(arrayOf("时间", order.createTime), widths, aligns))

        bytes.addAll(PrinterUtils.printLineText("--------------------------------"))
        bytes.addAll(PrinterUtils.setAlignment(1))
        // Adds the print time, the app version from ServiceInstance, and three trailing newlines
        // to feed blank paper at the end.
        bytes.addAll(PrinterUtils.printLineText(SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINESE).format(Date()) + "\n欢迎下次惠顾\nV" + ServiceInstance.instance.verName + "\n\n\n"))

        send(bytes.toByteArray())
    }
}
