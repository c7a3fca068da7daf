/*
 * Drives the sub-LCD terminal with key events sent to MainActivity and reads the panel from
 * LcdJni.getSubLcd(). shownText holds text lines by index, with the amount at 30 and the date line
 * at 0. pixelAt reads the image drawn on larger panels. LcdJni.SIZE_PROPERTY sets the panel size
 * before login, and panelSize clears it after each test so the next test starts without it.
 */
package com.melledor.biz.smart.pay

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.goodchip.sublcd.LcdJni
import com.melledor.biz.library.Const
import com.melledor.biz.library.device.SzgoodchipLcd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The sub-LCD keypad terminal (J12) and its back key (J14). */
class SubLcdTest : TerminalTest() {
    private val panel = LcdJni.getSubLcd()

    private fun amount() = panel.shownText[30]

    private fun press(a: MainActivity, vararg codes: Int) {
        for (c in codes) a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, c))
        // Idles once after all keys, so display and state are up to date before the asserts.
        idle()
    }

    @After
    fun panelSize() { System.clearProperty(LcdJni.SIZE_PROPERTY) }

    @Test
    fun keypadTakesTheAmountAndPays() {
        System.setProperty(LcdJni.SIZE_PROPERTY, "128x64")
        val a = login("YKAQ2000001")
        waitFor("panel") { amount() == "¥0.00" }
        // 158 acts as the point key here, so 1, 2, point, 5 shows ¥12.50, and each key is spoken.
        press(a, KeyEvent.KEYCODE_NUMPAD_1, KeyEvent.KEYCODE_NUMPAD_2, 158, KeyEvent.KEYCODE_NUMPAD_5)
        assertEquals("¥12.50", amount())
        assertTrue(spoken().containsAll(listOf("1", "2", "点", "5")))
        press(a, KeyEvent.KEYCODE_DEL)
        // DEL clears the whole amount, not one digit.
        assertEquals("¥0.00", amount())
        press(a, KeyEvent.KEYCODE_NUMPAD_1, KeyEvent.KEYCODE_NUMPAD_2, 158, KeyEvent.KEYCODE_NUMPAD_5, KeyEvent.KEYCODE_ENTER)
        assertEquals(1, a.viewModel.currentPayState.value)
        assertEquals(12.5, a.viewModel.currentPayTotal.value!!, 0.0)
        press(a, 131)
        assertTrue((a.supportFragmentManager.findFragmentByTag("setupDialog") as DialogFragment).dialog!!.isShowing)

        LocalBroadcastManager.getInstance(a).sendBroadcast(Intent(Const.ACTION_SCAN_BARCODE).putExtra("barcode", "134612345678901234"))
        waitFor("paid") { a.viewModel.currentPayState.value == 3 }
        // After payment, five seconds of virtual time return the terminal to state 0 and reset the
        // amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(0, a.viewModel.currentPayState.value)
        assertEquals("¥0.00", amount())

        press(a, KeyEvent.KEYCODE_NUMPAD_7, KeyEvent.KEYCODE_ENTER)
        assertEquals(7.0, a.viewModel.currentPayTotal.value!!, 0.0)
        // BACK during payment cancels it and clears the amount.
        press(a, KeyEvent.KEYCODE_BACK)
        assertEquals(0, a.viewModel.currentPayState.value)
        assertEquals("¥0.00", amount())
    }

    @Test
    fun keyRules() {
        val a = login("YKAQ2000001")
        // The date line looks like "12/17 09:00", possibly with leading spaces; the long timeout
        // allows time for it to be drawn.
        waitFor("date line", 15000) { panel.shownText[0]?.matches(Regex(" *\\d\\d/\\d\\d \\d\\d:\\d\\d")) == true }
        // ENTER with a zero amount does not start a payment.
        press(a, KeyEvent.KEYCODE_ENTER)
        assertEquals(0, a.viewModel.currentPayState.value)
        // A point first means "0.", a second point is dropped.
        press(a, 158, KeyEvent.KEYCODE_NUMPAD_5, 158, KeyEvent.KEYCODE_NUMPAD_0)
        assertEquals("¥0.50", amount())
        press(a, KeyEvent.KEYCODE_BACK)
        assertEquals("¥0.00", amount())
        assertEquals("取消", spoken().last())
        press(a, KeyEvent.KEYCODE_ENTER)
        assertEquals(0, a.viewModel.currentPayState.value)
    }

    @Test
    fun panelThatFailsToOpenIsNotUsedAndCanBeOpenedLater() {
        // With the size set to "none" opening fails and the panel is marked unavailable. A later
        // init with a real size must open it and draw the amount.
        System.setProperty(LcdJni.SIZE_PROPERTY, "none")
        login("YKAQ2000001")
        assertFalse(SzgoodchipLcd.instance.isAvailable())
        System.setProperty(LcdJni.SIZE_PROPERTY, "128x64")
        SzgoodchipLcd.instance.init()
        waitFor("panel") { amount() == "¥0.00" }
    }

    @Test
    fun largerPanelDrawsTheAmountAsImage() {
        System.setProperty(LcdJni.SIZE_PROPERTY, "320x240")
        val a = login("YKAQ2000001")
        waitFor("shop info") { a.viewModel.cashier.value != null }
        // The amount strip: image columns 80..139 (a quarter turn of the text rows), drawn in red.
        val red = { (80 until 140).any { x -> (0 until 320).any { y -> panel.pixelAt(x, y) == 0xFFFF0000.toInt() } } }
        assertFalse(red())
        // The shop info fills the panel below the date strip, in white.
        assertTrue((180 until 240).any { x -> (0 until 320).any { y -> panel.pixelAt(x, y) == -1 } })
        press(a, KeyEvent.KEYCODE_NUMPAD_9)
        // Red appears only once a digit is typed, so the zero amount is not drawn in red.
        assertTrue(red())
    }
}
