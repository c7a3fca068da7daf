package com.melledor.biz.library.keyboard

/**
 * Data of one display frame: a flag byte (FLAG_NUMBER or FLAG_TIP), then signByte, then the text
 * as 8 ASCII bytes. Numbers are right-aligned and tips left-aligned, padded with spaces and cut
 * to 8 characters; characters outside ASCII are sent as '?'.
 */
class I2C(text: String?, number: Boolean = true) {

    companion object {

        const val FLAG_TIP: Byte = 0x00
        const val FLAG_NUMBER: Byte = 0x01

        const val DISPLAY_WIDTH = 8

        /**
         * Wi-Fi and mobile signal icon byte, set by PayKeyboard.updateSign and sent with every
         * frame.
         */
        @Volatile
        var signByte: Byte = 0
    }

    private val flag: Byte = if (number) FLAG_NUMBER else FLAG_TIP

    private val text: String = (text ?: "").take(DISPLAY_WIDTH).let {
        if (number) it.padStart(DISPLAY_WIDTH) else it.padEnd(DISPLAY_WIDTH)
    }

    fun toBytes(): ByteArray {
        val bytes = ByteArray(DISPLAY_WIDTH + 2)
        bytes[0] = flag
        bytes[1] = signByte
        for (i in 0 until DISPLAY_WIDTH) {
            val c = text[i]
            bytes[i + 2] = if (c.code < 0x80) c.code.toByte() else '?'.code.toByte()
        }
        return bytes
    }
}
