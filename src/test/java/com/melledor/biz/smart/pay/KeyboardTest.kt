/*
 * Simulates a USB pay keyboard through Robolectric's ShadowUsbManager. plug registers a device
 * with a bulk IN endpoint (0x82) and a bulk OUT endpoint (0x02), each 32 bytes wide. key writes
 * key frames into the connection that PayKeyboard opened, and drain parses the 17-byte display
 * frames the app wrote back. shown keeps every displayed text in order, and rest carries a partial
 * frame from one drain to the next, so tests compare slices of shown taken after a mark. The
 * connection is read from PayKeyboard's private field by reflection, so key and drain work only
 * once the app has opened the keyboard.
 */
package com.melledor.biz.smart.pay

import android.content.Intent
import android.hardware.usb.*
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.melledor.biz.library.Const
import com.melledor.biz.library.keyboard.PayKeyboard
import com.melledor.biz.library.keyboard.PayKeyboard.Companion as K
import com.melledor.biz.library.keyboard.PayKeyboardUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

/** The USB pay keyboard (J5, J3's keyboard part): key frames in, display frames out. */
class KeyboardTest : TerminalTest() {
    private val usb get() = app.getSystemService(UsbManager::class.java)
    private lateinit var device: UsbDevice
    private val shown = ArrayList<String>()
    /**
     * Bytes of an incomplete display frame left from the last drain; they are put in front of the
     * next read so that a frame split across reads still parses.
     */
    private var rest = ByteArray(0)
    /**
     * Sequence byte for the next key frame; it goes up by one per frame and wraps when converted
     * to a byte.
     */
    private var seq = 0

    private fun plug(granted: Boolean) {
        val itf = UsbInterface(0, 0, null, 0xFF, 1, 2)
        itf.setEndpoints(arrayOf(UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0),
            UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0)))
        val conf = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(arrayOf(itf)) }
        // The builder takes vendor and product ids, the serial "kb1" and a serial reader that
        // returns it; only the one configuration above is attached.
        device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x1A86, 0x7523, 0xFF, 0, 0, null, null, "2.54",
            arrayOf(conf), "kb1", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(p: String?) = "kb1" })
        // With granted=false the device is present but unopened, which leaves opening to the
        // permission broadcast.
        shadowOf(usb).addOrUpdateUsbDevice(device, granted)
    }

    /**
     * Throws if PayKeyboard has no connection yet, because null cannot be cast to
     * UsbDeviceConnection.
     */
    private fun conn() = PayKeyboard::class.java.getDeclaredField("connection")
        .apply { isAccessible = true }.get(PayKeyboard.instance) as UsbDeviceConnection

    /**
     * Reads the display frames sent so far, checks their layout (numbers flagged 1 and
     * right-aligned, tips flagged 0 and left-aligned, wifi sign 0x4F) and adds their text.
     */
    private fun drain(): String? {
        val input = shadowOf(conn()).outgoingDataStream
        val got = ByteArray(input.available()).also { input.read(it) }
        var all = rest + got
        // Consumes whole 17-byte frames only. Any remaining bytes, fewer than 17, wait in rest for
        // the next call.
        while (all.size >= 17) {
            val f = all.copyOf(17)
            // Fixed bytes 0, 1, 2 and 4, the end byte 15, and byte 16 as the value that
            // PayKeyboardUtil.lrc gives for arguments 1 and 15.
            assertEquals(listOf(2, 0, 12, 0x1C), listOf(f[0], f[1], f[2], f[4]).map { it.toInt() })
            assertEquals(3, f[15].toInt())
            assertEquals(PayKeyboardUtil.lrc(f, 1, 15), f[16].toInt() and 0xFF)
            // The text field is the 8 bytes starting at offset 7, decoded with the default
            // charset.
            val t = String(f, 7, 8)
            // The kind is decided by the first non-blank character. For example, "    12.5" starts
            // with '1', so it must carry flag 1 and be right-aligned (trimStart equals trim).
            // "fail    " is a tip, so it must carry flag 0 and be left-aligned.
            val number = t.trim()[0].isDigit()
            assertEquals(listOf(if (number) 1 else 0, 0x4F), listOf(f[5].toInt(), f[6].toInt()))
            assertEquals(t.trim(), if (number) t.trimStart() else t.trimEnd())
            shown.add(t.trim())
            all = all.copyOfRange(17, all.size)
        }
        rest = all
        return shown.lastOrNull()
    }

    /** Sends a key frame padded to the IN endpoint's packet size; lrcXor or end spoil it. */
    private fun key(code: Int, down: Boolean = true, lrcXor: Int = 0, end: Int = 3) {
        // An 11-byte key frame: 2, 0, 6, sequence, 0xA3, 0, 0, the down flag, the key code, the
        // end byte (3 by default, as in display frames) and the check byte.
        val f = byteArrayOf(2, 0, 6, (seq++).toByte(), 0xA3.toByte(), 0, 0, if (down) 1 else 0, code.toByte(), end.toByte(), 0)
        // A nonzero lrcXor flips bits of the correct check value, so the frame's checksum no
        // longer matches.
        f[10] = (PayKeyboardUtil.lrc(f, 1, 9) xor lrcXor).toByte()
        // The frame is padded with zeros to 32 bytes, the IN endpoint's maximum packet size.
        shadowOf(conn()).writeIncomingData(f.copyOf(32))
    }

    private fun keys(vararg codes: Int) = codes.forEach { key(it) }

    private fun waitShown(text: String) = waitFor("display $text") { drain() == text }

    /** Waits until n more frames came after the mark and returns them. */
    private fun shownSince(mark: Int, n: Int): List<String> {
        // drain runs inside the wait, so frames are parsed while waiting and not only after it
        // ends.
        waitFor("$n frames") { drain(); shown.size >= mark + n }
        return shown.drop(mark)
    }

    private fun scan(activity: MainActivity, code: String) = LocalBroadcastManager.getInstance(activity)
        .sendBroadcast(Intent(Const.ACTION_SCAN_BARCODE).putExtra("barcode", code))

    private fun keyboardLogin(sn: String, granted: Boolean = true): MainActivity {
        plug(granted)
        val activity = login(sn)
        // Counts the keyboard as ready only when the connect prompt has been spoken and the
        // display has shown "0".
        if (granted) waitFor("keyboard") { spoken().contains("键盘已连接") && drain() == "0" }
        return activity
    }

    @Test
    fun keyedAmountIsShownAndPaid() {
        val activity = keyboardLogin("BVAL2000001")
        keys(K.KEY_NUM_1, K.KEY_NUM_2, K.KEY_POINT, K.KEY_NUM_5)
        waitShown("12.5")
        // Every key redraws the whole amount, so four keys give four frames.
        assertEquals(listOf("1", "12", "12.", "12.5"), shown.takeLast(4))

        key(K.KEY_ENTER)
        waitFor("pay") { activity.viewModel.currentPayState.value == 1 }
        assertEquals(12.5, activity.viewModel.currentPayTotal.value!!, 0.0)
        assertEquals("请扫码或刷脸支付", spoken().last())
        waitShown("pay---")

        key(K.KEY_ESC)
        waitFor("cancel") { activity.viewModel.currentPayState.value == 0 && spoken().last() == "取消支付" }
        waitShown("0")

        key(K.KEY_SETUP)
        waitFor("setup open") { activity.supportFragmentManager.findFragmentByTag("setupDialog")?.isVisible == true }
        key(K.KEY_SETUP)
        waitFor("setup closed") { activity.supportFragmentManager.findFragmentByTag("setupDialog")?.isVisible != true }

        // Unplug and replug go through the system attach and detach broadcasts. The connect prompt
        // must now have been spoken twice, once for the first plug and once for this one.
        shadowOf(usb).removeUsbDevice(device)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        waitFor("unplugged") { spoken().last() == "键盘取出" }
        shadowOf(usb).addOrUpdateUsbDevice(device, true)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        waitFor("plugged again") { spoken().count { it == "键盘已连接" } == 2 && drain() == "0" }
    }

    @Test
    fun keyFramesFollowTheRules() {
        val activity = keyboardLogin("BVAL2000001")
        val state = activity.viewModel.currentPayState
        var mark = shown.size
        // A bad check byte, a wrong end byte and a key-up frame are all expected to be ignored:
        // the expected list starts with the 5 typed after them.
        key(K.KEY_NUM_1, lrcXor = 0x40)
        key(K.KEY_NUM_2, end = 0x04)
        key(K.KEY_NUM_3, down = false)
        keys(K.KEY_NUM_5, K.KEY_PLUS, K.KEY_NUM_3, K.KEY_MINUS, K.KEY_NUM_1, K.KEY_EQUAL, K.KEY_EQUAL,
            K.KEY_NUM_1, K.KEY_NUM_2, K.KEY_BACKSPACE)
        // Trace: 5 shows "5", + keeps it, 3 shows "3", - shows the sum "8", 1 shows "1", = shows
        // 8−1="7", a second = repeats −1 to give "6", then 1, 12 and a backspace back to "1": nine
        // frames.
        assertEquals(listOf("5", "3", "8", "1", "7", "6", "1", "12", "1"), shownSince(mark, 9))

        mark = shown.size
        keys(K.KEY_NONE, K.KEY_POINT, K.KEY_NUM_0, K.KEY_NUM_0, K.KEY_NUM_1, K.KEY_ENTER)
        waitFor("refused") { spoken().last() == "付款金额错误，请重新输入" }
        // An amount of 0.001 is shown as typed and reaches "pay---", then it is refused with a
        // spoken prompt; the display returns to "0" and the state stays 0.
        assertEquals(listOf("0", "0.", "0.0", "0.00", "0.001", "pay---", "0"), shownSince(mark, 7))
        assertEquals(0, state.value)

        mark = shown.size
        // During payment, 7 and SETUP add no frame and do not open setup (no setup prompt is
        // spoken). The key-up ESC is ignored, and only the key-down ESC cancels back to "0".
        keys(K.KEY_NUM_3, K.KEY_ENTER, K.KEY_NUM_7, K.KEY_SETUP)
        key(K.KEY_ESC, down = false)
        key(K.KEY_ESC)
        assertEquals(listOf("3", "pay---", "0"), shownSince(mark, 3))
        waitFor("cancel") { state.value == 0 && spoken().last() == "取消支付" }
        assertFalse(spoken().contains("打开设置"))

        keys(K.KEY_NUM_3, K.KEY_ENTER)
        waitFor("pay") { state.value == 1 }
        // This code is declined: the display shows "fail" and the state goes to 4. ENTER then
        // retries with the same 3.0 total, and a second code pays.
        scan(activity, "134567890123456789")
        waitFor("declined") { drain() == "fail" && state.value == 4 }
        key(K.KEY_ENTER)
        waitFor("repay") { drain() == "pay---" && state.value == 1 && activity.viewModel.currentPayTotal.value == 3.0 }
        scan(activity, "130000000000000001")
        waitFor("paid") { drain() == "success" }
    }

    @Test
    fun grantedPermissionOpensThePluggedKeyboard() {
        // Without permission, login must not open the keyboard. Granting it and sending the app's
        // own permission action must open it.
        plug(false)
        login("BVAL2000001")
        assertFalse(spoken().contains("键盘已连接"))
        shadowOf(usb).addOrUpdateUsbDevice(device, true)
        app.sendBroadcast(Intent(Const.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        waitFor("keyboard") { spoken().contains("键盘已连接") && drain() == "0" }
        key(K.KEY_NUM_9)
        waitShown("9")
    }

    /** A UsbManager whose openDevice fails, as for a keyboard that cannot be opened. */
    @Implements(UsbManager::class)
    class FailingUsbManager : ShadowUsbManager() {
        @Implementation
        override fun openDevice(device: UsbDevice?): UsbDeviceConnection? = null
    }

    @Test
    @Config(shadows = [FailingUsbManager::class])
    fun keyboardThatCannotBeOpenedIsGivenUp() {
        plug(true)
        login("BVAL2000001")
        // Permission is granted but opening returns null, so the connect prompt must never be
        // spoken.
        assertFalse(spoken().contains("键盘已连接"))
    }

    @Test
    fun jgModePaysWithEscAndFaceWithEnterAndCancelsWithPlus() {
        val activity = keyboardLogin("JGAJ2000001")
        val state = activity.viewModel.currentPayState
        val mark = shown.size
        // Here ESC starts payment and + cancels. The backspace and the ESC, ENTER and 1 pressed
        // during payment add no frames. Afterwards, ENTER with 4 enters state 5 and speaks the
        // amount.
        keys(K.KEY_NUM_4, K.KEY_BACKSPACE, K.KEY_ESC)
        waitFor("pay") { state.value == 1 && spoken().last() == "请扫码或刷脸支付" }
        keys(K.KEY_ESC, K.KEY_ENTER, K.KEY_NUM_1, K.KEY_PLUS)
        assertEquals(listOf("4", "pay---", "0"), shownSince(mark, 3))
        waitFor("cancel") { state.value == 0 && spoken().last() == "取消支付" }
        keys(K.KEY_NUM_4, K.KEY_ENTER)
        waitFor("face pay") { state.value == 5 && spoken().contains("金额4.0元") }
    }
}
