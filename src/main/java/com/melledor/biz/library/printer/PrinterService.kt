/*
 * Drives a receipt printer through a USB bulk endpoint, with a serial port as a second output
 * path. After init supplies the Context and UsbManager, connectForUsb scans attached devices,
 * keeps those with a printer-class interface that has a bulk OUT endpoint, and either connects at
 * once or asks the user for permission through a broadcast PendingIntent. connectUsbDevice stores
 * the chosen interface, endpoint and connection in shared fields that send later reads for
 * bulkTransfer. printTemplate turns an Order into printer command bytes from PrinterUtils and
 * sends one to five copies, and a lazy companion singleton gives shared access to one instance.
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
import android_serialport_api.SerialPort
import com.melledor.biz.library.Const
import com.melledor.biz.library.Order
import com.melledor.biz.library.PrinterUtils
import com.melledor.biz.library.ServiceInstance
import hdx.HdxUtil
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PrinterService {
    private var usbManager: UsbManager? = null
    private var usbDevice: UsbDevice? = null
    private var usbConnection: UsbDeviceConnection? = null
    /**
     * Filled by initUsbDevice; connectUsbDevice claims usbInterface and send writes through
     * usbEndpoint, so both must be set before a connection is used.
     */
    private var usbInterface: UsbInterface? = null
    private var usbEndpoint: UsbEndpoint? = null
    private var serialPort: SerialPort? = null
    private var context: Context? = null
    /**
     * Callbacks default to no-ops; callers replace them to hear when a USB connection opens
     * (onAvailable) or when connecting throws (onException).
     */
    var onException: (e: Exception) -> Unit = {}
    var onAvailable: () -> Unit = {}
    var onClose: () -> Unit = {}
    /**
     * Must run first, because connectForUsb, openUsbDevice and connectUsbDevice read usbManager
     * with !! and would throw NullPointerException without it.
     */
    fun init(context: Context) {
        this.context = context
        this.usbManager = (context.getSystemService(Context.USB_SERVICE) as UsbManager)
    }

    /**
     * Clears the previous device, then visits every attached USB device; each one that passes
     * isUsbPrinter is stored and opened in turn, so with two printers usbDevice ends as the last
     * match unless connecting to it throws.
     */
    fun connectForUsb() {
        this.usbDevice = null
        usbManager!!.deviceList.map {
            Log.d("APP", "${it.value.deviceName}:${it.value.deviceId}:${it.value.productId}")
            if (isUsbPrinter(it.value)) {
                usbDevice = it.value
                openUsbDevice(it.value)
            }
        }
    }

    /**
     * Acts only when a device is recorded; the connection is closed and both references are
     * cleared whether or not close throws, while serialPort and the interface and endpoint fields
     * stay as they are.
     */
    fun close() {
        if (this.usbDevice != null) {
            try {
                this.usbConnection?.close()
                this.usbConnection = null
                this.usbDevice = null
            } catch (e: Exception) {
                this.usbConnection = null
                this.usbDevice = null
            }
        }
    }

    /**
     * Same test as initUsbDevice without storing anything: true as soon as any printer-class
     * interface has a bulk endpoint pointing from host to device; a device with no interfaces
     * gives false.
     */
    fun isUsbPrinter(device: UsbDevice): Boolean {
        for (i in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(i)
            if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
                for (j in 0 until usbInterface.endpointCount) {
                    val usbEndpoint = usbInterface.getEndpoint(j)
                    if (usbEndpoint.direction == UsbConstants.USB_DIR_OUT && usbEndpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * With permission already granted it connects at once; otherwise it only sends the request,
     * which the system answers later with a broadcast, and connectUsbDevice is not reached on that
     * path.
     */
    fun openUsbDevice(device: UsbDevice) {
        if (usbManager!!.hasPermission(device)) {
            Log.d("APP", "start connect")
            connectUsbDevice(device)
        } else {
            Log.d("APP", "start connect permissionIntent")
            try {
                // The intent is limited to this app's package and is mutable so the system can add
                // the device and grant result as extras when it fires.
                val permissionIntent: PendingIntent = PendingIntent.getBroadcast(context, Const.REQUEST_CODE_USB_DEVICE, Intent(Const.ACTION_USB_PERMISSION).setPackage(context!!.packageName), PendingIntent.FLAG_MUTABLE)
                usbManager!!.requestPermission(device, permissionIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * initUsbDevice must succeed first, because claimInterface uses the usbInterface it stores and
     * send uses its usbEndpoint; claimInterface is called with force true, which detaches any
     * kernel driver bound to that interface.
     */
    fun connectUsbDevice(device: UsbDevice) {
        try {
            // 配置USB Printer
            if (initUsbDevice(device)) {
                val connection = usbManager!!.openDevice(device)
                if (connection != null) {
                    Log.d("APP", "print connect success")
                    connection.claimInterface(usbInterface, true)
                    this.usbDevice = device
                    this.usbConnection?.close()
                    this.usbConnection = connection
                    onAvailable()
                } else {
                    this.usbConnection = null
                }
            } else {
                Log.d("APP", "usb print init error")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            this.usbDevice = null
            this.usbConnection = null
            onException(e)
        }
    }

    /**
     * Scans interfaces in index order and keeps the first printer-class interface whose endpoints
     * include a bulk OUT one; when none matches it returns false and leaves the fields unchanged.
     */
    private fun initUsbDevice(usbDevice: UsbDevice): Boolean {
        // 访问USB设备的接口
        for (i in 0 until usbDevice.interfaceCount) {
            val usbInterface = usbDevice.getInterface(i)
            // 判断接口类型是否为USB打印机设备
            if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
                // 遍历接口的endPoint
                for (j in 0 until usbInterface.endpointCount) {
                    val usbEndpoint = usbInterface.getEndpoint(j)
                    // 判断endPoint是否为输出并且是批量传送型
                    if (usbEndpoint.direction == UsbConstants.USB_DIR_OUT && usbEndpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        this.usbInterface = usbInterface
                        this.usbEndpoint = usbEndpoint
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * A USB connection wins; for serial it switches printer power on through HdxUtil and blocks
     * the calling thread for 500 ms before returning true, so each serial check costs half a
     * second.
     */
    fun isAvailable(): Boolean {
        if (usbConnection != null) {
            return true
        }
        if (serialPort != null) {
            HdxUtil.SetPrinterPower(1)
            Thread.sleep(500)
            return true
        }
        return false
    }

    /**
     * Tries USB first: bulkTransfer writes the whole array with a 5000 ms timeout and returns the
     * byte count, or a negative value on failure; only a positive count gives true, so an empty
     * array (count 0) never counts as sent. Otherwise the data goes to the serial port if one
     * exists.
     */
    fun send(data: ByteArray): Boolean {
        Log.d("APP", "USB打印机:${this.usbConnection}")
        if (this.usbConnection != null) {
            val sent = this.usbConnection!!.bulkTransfer(this.usbEndpoint, data, data.size, 5000)
            Log.d("APP", "Usb Printer 发送${sent}字节数据")
            if (sent > 0) {
                Log.d("APP", "Usb Printer 发送${sent}字节数据")
                return true
            }
        } else {
            Log.d("APP", "Usb Printer usbConnection null")
        }
        if (serialPort != null) {
            try {
                serialPort!!.outputStream.write(data)
                Log.d("APP", "Serial Printer 发送${data.size}字节数据")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return false
    }

    /**
     * Prints one copy of a fixed sample order through printTemplate.
     */
    fun printTest() {
        val order = Order(shopName = "我的店", shopAddress = "广东深圳", shopTelephone = "13800138000",
                cashierName = "Test", customerName = "OKOKOK", payment = "支付宝", sn = "12344587766555",
                createTime = "2019-01-01 11:11:11", total = 19.11, merchantName = "测试门店")
        printTemplate(order)
    }

    /**
     * Builds the receipt once: merchant name in alignment 1 and font size 1, shop details in
     * alignment 0 and size 0, rows of label and value between two rules, then a footer back in
     * alignment 1.
     */
    fun printTemplate(order: Order, number: Int = 1) {
        val bytes = ArrayList<Byte>()
        bytes.addAll(PrinterUtils.selectChineseCharModel())
        bytes.addAll(PrinterUtils.setAlignment(1))
        // 设置字体大小
        bytes.addAll(PrinterUtils.setFontSize(1))
        bytes.addAll(PrinterUtils.printLineText(order.merchantName))
        bytes.addAll(PrinterUtils.setFontSize(0))
        bytes.addAll(PrinterUtils.setAlignment(0))
        bytes.addAll(PrinterUtils.printLineText("\n门店：${order.shopName}"))
        bytes.addAll(PrinterUtils.printLineText("电话：${order.shopTelephone}"))
        bytes.addAll(PrinterUtils.printLineText("地址：${order.shopAddress}"))
        // Sixteen repeats of the two-character string give a 32-character rule.
        bytes.addAll(PrinterUtils.printLineText("--".repeat(16)))
        // Labels get 6 columns and values 25, with alignments 0 and 2, so each row spans 31
        // columns.
        val columnWidth = intArrayOf(6, 25)
        val columnAlign = intArrayOf(0, 2)
        bytes.addAll(PrinterUtils.printColumnsText(arrayOf("收银", order.cashierName), columnWidth, columnAlign))
        bytes.addAll(PrinterUtils.printColumnsText(arrayOf("单号", order.sn), columnWidth, columnAlign))
        bytes.addAll(PrinterUtils.printColumnsText(arrayOf("会员", order.customerName), columnWidth, columnAlign))
        // Two decimals, e.g. 19.11 stays 19.11 and 5.0 becomes 5.00; String.format uses the
        // default locale, so some locales print a comma instead of a point.
        bytes.addAll(PrinterUtils.printColumnsText(arrayOf("金额", String.format("%.2f", order.total)), columnWidth, columnAlign))
        bytes.addAll(PrinterUtils.printColumnsText(arrayOf("支付", order.payment), columnWidth, columnAlign))
        bytes.addAll(PrinterUtils.printColumnsText(arrayOf("时间", order.createTime), columnWidth, columnAlign))
        bytes.addAll(PrinterUtils.printLineText("--".repeat(16)))
        bytes.addAll(PrinterUtils.setAlignment(1))
        // The printed time comes from the device clock at print time, not from order.createTime;
        // the trailing newlines add blank lines after the version.
        bytes.addAll(PrinterUtils.printLineText("${SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINESE).format(Date())}\n欢迎下次惠顾\nV${ServiceInstance.instance.verName}\n\n\n"))
        // number picks how many identical copies go out, one send per copy; values outside 1 to 5
        // build the bytes but send nothing, and the send results are ignored.
        when (number) {
            1 -> send(bytes.toByteArray())
            2 -> {
                send(bytes.toByteArray())
                send(bytes.toByteArray())
            }
            3 -> {
                send(bytes.toByteArray())
                send(bytes.toByteArray())
                send(bytes.toByteArray())
            }
            4 -> {
                send(bytes.toByteArray())
                send(bytes.toByteArray())
                send(bytes.toByteArray())
                send(bytes.toByteArray())
            }
            5 -> {
                send(bytes.toByteArray())
                send(bytes.toByteArray())
                send(bytes.toByteArray())
                send(bytes.toByteArray())
                send(bytes.toByteArray())
            }
        }
    }

    companion object {
        /**
         * Lazily created, thread-safe shared instance; the public constructor still allows other
         * instances with their own separate state.
         */
        val instance: PrinterService by lazy { PrinterService() }
    }

    /**
     * Writes one byte per write call; an IOException is logged and stops the remaining bytes,
     * while a NullPointerException from serialPort!! is not caught here.
     */
    private fun sendBytes(command: ByteArray) {
        try {
            command.map {
                val oneByte = byteArrayOf(it)
                serialPort!!.outputStream?.write(oneByte)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Each Int is cut to its low byte by toByte, e.g. 0x1B stays 27 and 0x19A becomes 0x9A, and
     * sent as its own one-byte write, reusing the same buffer every time.
     */
    private fun sendCommand(vararg command: Int) {
        val data = ByteArray(1)
        command.map {
            data[0] = it.toByte()
            sendBytes(data)
        }
    }

    /**
     * Writes the fixed qrCodeCommand values and then the three feedCommand values straight to the
     * serial stream; write(Int) sends only the low eight bits of each value, so a negative entry
     * goes out as its two's-complement byte, e.g. -1 as 0xFF.
     */
    fun sendDemo() {
        val qrCodeCommand = intArrayOf(0x1d, 0x28, 0x6b, 0x9a, 0x00, 0x31, 0x50, 0x30, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x51, 0x64, 0x69, 0x6e, 0x47, 0x35, 0x36, 0x37, 0x38, 0x39, -76, 0x38, 0x52, 0x16, 0x55, 0x73, 0x63, 0x15, 0x15, -93, 0x4b, 0x00, -56, -95, 0x35, 0x34, -36, 0x36, -103, 0x18, -119, 0x76, -47, 0x3c, -11, 0x70, -119, -88, 0x5f, -26, 0x2c, 0x42, 0x5c, -26, 0x5c, 0x20, 0x5a, -21, -14, 0x1a, 0x5d, -30, 0x55, 0x74, 0x59, -31, 0x50, 0x63, 0x5a, -28, -116, 0x48, 0x54, -110, 0x23, -71, 0x2d, -29, 0x55, -87, 0x6d, 0x1d, 0x28, 0x6b, -102, 0x00, 0x31, 0x51, 0x30)
        val feedCommand = intArrayOf(0x1b, 0x4a, 0x30)
        qrCodeCommand.map {
            serialPort!!.outputStream.write(it)
        }
        feedCommand.map {
            serialPort!!.outputStream.write(it)
        }
        Log.d("APP", "打印数据")
    }
}
