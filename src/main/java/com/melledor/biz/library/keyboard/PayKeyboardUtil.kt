package com.melledor.biz.library.keyboard

import java.math.BigDecimal
import java.math.RoundingMode

class PayKeyboardUtil {

    companion object {

        /**
         * XOR of bytes[from until to], as 0..255.
         */
        fun lrc(bytes: ByteArray, from: Int, to: Int): Int {
            var lrc = 0
            for (i in from until to) {
                lrc = lrc xor (bytes[i].toInt() and 0xFF)
            }
            return lrc
        }

        /**
         * Applies the operator key op to num1 and num2. The result is rounded to 2 decimals
         * HALF_UP without trailing zeros, e.g. 10 / 3 -> "3.33" and 12.5 * 2 -> "25". A null or
         * empty operand counts as 0 and division by zero gives "0". An unknown op returns num2,
         * or num1 when num2 is null.
         */
        fun calculate(num1: String?, num2: String?, op: Int): String {
            val a = toDecimal(num1)
            val b = toDecimal(num2)
            val result = when (op) {
                PayKeyboard.KEY_PLUS -> a.add(b)
                PayKeyboard.KEY_MINUS -> a.subtract(b)
                PayKeyboard.KEY_MULTIPLY -> a.multiply(b)
                PayKeyboard.KEY_DIVISION -> {
                    if (b.signum() == 0) {
                        return "0"
                    }
                    a.divide(b, 2, RoundingMode.HALF_UP)
                }
                else -> return num2 ?: num1 ?: "0"
            }
            return result.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
        }

        private fun toDecimal(num: String?): BigDecimal {
            return if (num == null || num.isEmpty()) BigDecimal.ZERO else BigDecimal(num)
        }
    }
}
