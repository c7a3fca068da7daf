package com.melledor.biz.library

class HexDump {

    companion object {

        /**
         * Turns every two hex digits into one byte, e.g. "7E00AB" -> 0x7E, 0x00, 0xAB.
         */
        fun hexStringToByteArray(s: String): ByteArray {
            val bytes = ByteArray(s.length / 2)
            for (i in bytes.indices) {
                bytes[i] = ((Character.digit(s[i * 2], 16) shl 4) + Character.digit(s[i * 2 + 1], 16)).toByte()
            }
            return bytes
        }
    }
}
