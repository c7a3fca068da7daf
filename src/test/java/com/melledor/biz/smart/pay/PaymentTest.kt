/*
 * Tests code payments from three scanner inputs: the accessibility service fed key events, the
 * serial port fed bytes, and WxPayFace's presentCode. Receipts are read back from a simulated USB
 * printer. Each test logs in with up, starts a payment through the view model or PayKeyboard,
 * waits for pay state 3, and takes the order sn from the last matching server log line. The
 * companion's attachPrinter and receipt are shared with FacePayTest. receipt uses reflection on a
 * private connection field, so the printer must already have been opened by the app.
 */
package com.melledor.biz.smart.pay

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import android_serialport_api.SerialPort
import com.melledor.biz.library.Order
import com.melledor.biz.library.ServiceInstance
import com.melledor.biz.library.Utils
import com.melledor.biz.library.keyboard.PayKeyboard
import com.melledor.biz.library.printer.PrinterPosUsb
import com.melledor.biz.library.printer.PrinterService
import com.melledor.biz.smart.fragment.HomeFragment
import com.melledor.biz.smart.fragment.PaySuccessFragment
import com.tencent.wxpayface.WxPayFace
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.backend.BackendServer
import java.io.File
import java.time.Duration

/** Code payment from each scanner (J6) and the printed receipt (J7). */
class PaymentTest : TerminalTest() {
    private val vm get() = ServiceInstance.instance.viewModel!!

    /**
     * Returns the activity controller only after LoginDialog is gone, so callers can start paying
     * at once.
     */
    private fun up(sn: String, url: String = server.baseUrl) = start(sn, url).also { c ->
        waitFor("login") { c.get().supportFragmentManager.findFragmentByTag("LoginDialog") == null }
    }

    /** The USB HID scanner types the code and ENTER. */
    private fun scan(code: String) {
        val s = Robolectric.setupService(ScannerAccessibilityService::class.java)
        // Maps each digit character to its key code: '4' gives KEYCODE_0 + 4, which is KEYCODE_4.
        // Only digits map correctly.
        code.forEach { s.onKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + (it - '0'))) }
        s.onKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        idle()
    }

    private fun paid(path: String): String {
        waitFor("paid") { vm.currentPayState.value == 3 }
        // From a line such as "pay wechat/micropay … sn=X …", this takes X up to the next space.
        return server.log.last { it.startsWith("pay $path") }.substringAfter("sn=").substringBefore(' ')
    }

    @Test
    fun usbScannerPaysByWechatAndAlipayAndPrintsChosenCopies() {
        attachPrinter(app)
        val a = up("BVAL2000001").get()
        vm.startPay(12.5)
        scan("134000000000000001")
        val sn = paid("wechat/micropay")
        assertTrue(spoken().contains("支付成功12.5元"))
        assertTrue(a.supportFragmentManager.fragments.single { it is PaySuccessFragment }.isVisible)
        assertEquals("3 秒后自动返回", a.findViewById<TextView>(R.id.tvTime)!!.text.toString())
        // The keyboard is locked while the success screen shows and must be unlocked once home
        // returns.
        assertTrue(PayKeyboard.instance.lock)
        val r = receipt()
        assertTrue(r, r.contains("东门便利店") && r.contains(sn) && r.contains("12.50"))
        // Counting by split: one sn in the text gives two parts, so one copy is printed by
        // default.
        assertEquals(1, r.split(sn).size - 1)
        // Advances the main looper five seconds of virtual time, which runs the success screen's
        // automatic return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(a.supportFragmentManager.fragments.single { it is HomeFragment }.isVisible)
        assertEquals(0, vm.currentPayState.value)
        assertFalse(PayKeyboard.instance.lock)

        a.openSetup()
        idle()
        a.supportFragmentManager.findFragmentByTag("setupDialog")!!.requireView()
            .findViewById<View>(R.id.lvPrintPosNumber)!!.performClick()
        // Picks item 1 of the copies list. up is then called again so a new activity runs before
        // the second payment, whose receipt must hold that sn twice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        up("BVAL2000001")
        vm.startPay(3.0)
        scan("280000000000000002")
        val sn2 = paid("alipay/pay")
        assertTrue(spoken().contains("支付成功3.0元"))
        assertEquals(2, receipt().split(sn2).size - 1)
    }

    @Test
    fun serialAndCameraScannersPay() {
        up("JGAJ2000001")
        vm.startPay(8.0)
        // The code comes in two reads.
        SerialPort.feed("/dev/ttyACM0", "ACK0000134000000".toByteArray())
        Thread.sleep(800)
        SerialPort.feed("/dev/ttyACM0", "000000003".toByteArray())
        assertTrue(paid("wechat/micropay").isNotEmpty())

        up("BVAL2000002")
        PayKeyboard.instance.onPay(6.0)
        // presentCode returns true when the camera code was taken for the pending payment.
        assertTrue(WxPayFace.getInstance().presentCode("280000000000000004"))
        assertTrue(paid("alipay/pay").isNotEmpty())
    }

    @Test
    fun codeRulesDeclineAndStoppedServer() {
        // A private server, so stopping it later leaves the shared one for other tests.
        val own = BackendServer(File("stubs/backend/data.json")).start()
        up("BVAL2000001", own.baseUrl)
        // Before startPay, a scan is refused with the not-in-scan-mode prompt.
        scan("134000000000000005")
        assertTrue(spoken().contains("当前不是扫码模式"))
        vm.startPay(1.0)
        scan("9")
        scan("990000000000000006")
        // Both the one-digit code and the 99… code are rejected with the same prompt, hence a
        // count of two.
        assertEquals(2, spoken().count { it == "付款码无效" })
        scan("134567890123456789")
        waitFor("declined") { vm.currentPayState.value == 4 }
        assertEquals("用户余额不足", vm.currentPayMessage.value)
        vm.startPay(1.0)
        // The server is stopped after startPay, so the pay request fails with the network-error
        // message and the state ends at 4.
        own.stop()
        scan("134000000000000007")
        waitFor("network error") { vm.currentPayMessage.value == "网络错误" }
        assertEquals(4, vm.currentPayState.value)
    }

    @Test
    fun libraryUsbPrinterPrintsReceipt() {
        attachPrinter(app)
        PrinterPosUsb.instance.init(app)
        PrinterPosUsb.instance.printTemplate(Order(merchantName = "北门商行", shopName = "北门店", total = 8.5,
            payment = "微信", cashierName = "三号", sn = "A0001", createTime = "2026-12-17 09:00:00"))
        // This printer class keeps its connection in a field named "connection", not in the
        // default field that receipt reads.
        val r = receipt(PrinterPosUsb.instance, "connection")
        assertTrue(r, r.contains("北门店") && r.contains("A0001") && r.contains("8.50"))
    }

    @Test
    fun libraryCutsTextIntoLinesOfAWidth() {
        // The expected split matches counting each Chinese character as two columns and each Latin
        // letter as one: 2+2+1+1 = 6 for "门店ab", 6 for "收银台", and 2 left for "cd".
        assertEquals(listOf("门店ab", "收银台", "cd"), Utils.stringToLines("门店ab收银台cd", 6))
    }

    companion object {
        /** A USB printer (1155-22304) with a bulk OUT endpoint, attached with permission. */
        fun attachPrinter(context: Context) {
            val ep = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
            val itf = UsbInterface(0, 0, "p", UsbConstants.USB_CLASS_PRINTER, 1, 2).apply { setEndpoints(arrayOf(ep)) }
            val cfg = UsbConfiguration(1, "c", 0, 0).apply { setInterfaces(arrayOf(itf)) }
            val dev = UsbDevice.Builder("/dev/bus/usb/001/002", 1155, 22304, 0, 0, 0, "m", "p", "1", arrayOf(cfg), "s",
                false, false, false, false, false).build(object : IUsbSerialReader.Stub() { override fun getSerial(p: String?) = "s" })
            // Attached with permission granted, so the app can open it without asking.
            shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(dev, true)
        }

        /** What reached the printer's USB endpoint so far, in GBK. */
        fun receipt(printer: Any = PrinterService.instance, field: String = "usbConnection"): String {
            val c = printer.javaClass.getDeclaredField(field).apply { isAccessible = true }
                .get(printer) as UsbDeviceConnection
            val s = shadowOf(c).outgoingDataStream
            // read consumes what it returns, so each call gives only the bytes written since the
            // previous call; the second-payment check relies on this.
            return String(ByteArray(s.available()).also { s.read(it) }, charset("GBK"))
        }
    }
}
