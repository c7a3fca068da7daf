/*
 * Buffers key-down characters in one StringBuilder across events until ENTER. It then broadcasts
 * them locally and clears the buffer. An ENTER with nothing buffered sends nothing.
 */
package com.melledor.biz.smart.pay

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.melledor.biz.library.Const

/**
 * Reads a USB HID scanner: collects the characters it types up to ENTER and sends them as
 * Const.ACTION_SCAN_BARCODE with the extra "barcode".
 */
class ScannerAccessibilityService : AccessibilityService() {
    private val code = StringBuilder()

    public override fun onKeyEvent(event: KeyEvent): Boolean {
        // Key-up events are skipped, so each key press adds one character.
        if (event.action != KeyEvent.ACTION_DOWN) return false
        if (event.keyCode == KeyEvent.KEYCODE_ENTER) {
            if (code.isNotEmpty()) {
                val intent = Intent(Const.ACTION_SCAN_BARCODE).putExtra("barcode", code.toString())
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                code.clear()
            }
        } else if (event.unicodeChar > 0) {
            // Only keys that give a printable character reach here. Keys such as shift give 0 and
            // are skipped.
            code.append(event.unicodeChar.toChar())
        }
        // Returning false lets every key event go on to the app as usual.
        return false
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}
}
