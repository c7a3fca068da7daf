/*
 * Builds byte commands for receipt and label printers: ESC/POS control sequences, GBK-encoded
 * text, column layouts and raster images. The companion functions keep no state apart from the
 * shared GBK charset. Each returns a byte list or array that the caller appends to one print
 * stream, in the order the commands should take effect. Images go through compressPic to be scaled
 * onto a white canvas, then draw2PxPoint slices them into 24-dot bands, with px2Byte choosing each
 * dot by a gray threshold. Text width is measured in GBK bytes, so a Chinese character counts as
 * two columns and an ASCII character as one.
 */
package com.melledor.biz.library

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect

import java.nio.charset.Charset

class PrinterUtils {

    companion object {
        /**
         * GBK encodes Chinese characters as two bytes and ASCII as one, and the centering and
         * column math below treats that byte count as printed width.
         */
        private val charset = Charset.forName("GBK")

        /**
         * 重新调整图片大小，并转换为打印数据
         */
        fun getBitmap(bitmap: Bitmap, width: Int, height: Int): ByteArray {
            // Scaling comes first so the raster bands are built at the exact dot size the printer
            // will draw.
            val bit = draw2PxPoint(compressPic(bitmap, width, height))
            return bit
        }

        /**
         * Stretches the whole source to newWidth by newHeight without keeping aspect ratio. It
         * draws on a white background, so transparent pixels print as blank paper.
         */
        fun compressPic(bitmap: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
            // 获得图片的宽高.
            val width = bitmap.width
            val height = bitmap.height
            // 得到新的图片.
            val bmp = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            // 白色背景
            canvas.drawColor(0xFFFFFFFF.toInt())
            canvas.drawBitmap(bitmap, Rect(0, 0, width, height), Rect(0, 0, newWidth, newHeight), null)
            return bmp
        }

        private fun px2Byte(x: Int, y: Int, bit: Bitmap): Byte {
            // Coordinates past the bitmap edge count as white, and the padded rows of the last
            // band in draw2PxPoint depend on this.
            if (x < bit.width && y < bit.height) {
                val pixel = bit.getPixel(x, y)
                val red = pixel and 0x00ff0000 shr 16 // 取高两位
                val green = pixel and 0x0000ff00 shr 8 // 取中两位
                val blue = pixel and 0x000000ff // 取低两位
                val gray = RGB2Gray(red, green, blue)
                // A dark pixel becomes a printed dot. A pixel of 100 on every channel gives gray
                // near 100, which is below 128, so the result is 1. Pure white gives 255, so the
                // result is 0.
                return if (gray < 128) {
                    1
                } else {
                    0
                }
            }
            return 0
        }

        /**
         * Writes the image as ESC/POS bands 24 dots tall. Each band is ESC * 33, then the width as
         * a low and a high byte, then three bytes per column, then a newline. Line spacing is set
         * to zero first so the bands touch, and a trailing ESC 2 restores the default spacing.
         */
        private fun draw2PxPoint(bmp: Bitmap):ByteArray {
            //用来存储转换后的 bitmap 数据。为什么要再加5000，这是为了应对当图片高度无法
            //整除24时的情况。比如bitmap 分辨率为 240 * 250，占用 7500 byte，
            //但是实际上要存储的数据量应该是 240*256 = 7680byte,准确的说应该是7687 byte。
            val data = ByteArray(bmp.width * bmp.height / 8 + 5000)
            //size of a data packet
            val k = 24
            var temp = 0
            var offset = 0
            //set the line space
            data[offset++] = 0x1B
            data[offset++] = 0x33
            data[offset++] = 0x00.toByte()
            //set the alignment to center
            data[offset++] = 0x1B
            data[offset++] = 0x61
            data[offset++] = 0x01
            //print the img by 24 pixels
            var i = 0
            // Float division rounds the band count up. A height of 250 gives 10.42, so bands 0 to
            // 10 run, eleven in all, and rows 250 to 263 read as white.
            while (i < bmp.height / k.toFloat()) {
                data[offset++] = 0x1B
                data[offset++] = 0x2A
                data[offset++] = 0x21
                // For a width of 384, nL is 128 and nH is 1, because 1*256+128 = 384.
                data[offset++] = (bmp.width % 256).toByte() //nL
                data[offset++] = (bmp.width / 256).toByte() //nH
                //对于每一行，逐列打印
                var j = 0
                while (j < bmp.width) {
                    //i * 24 为起始纵坐标。  j 为起始横坐标
                    //k=24, 这里为啥是8呢，因为一个byte有8 byte ，为 8Bit。 循环3次。是因为3个byte 才是一列，占24位。 这就是该3层循环的作用。
                    //每次移动一个点，但是呢，要处理的这一个点，存储在第二层循环的这8Bit中，所以呢，要单独开辟空间，8bit ，即一个直接用变量表示，大小合适。
                    for (m in 0..2) {
                        for (n in 0..7) {
                            // x,y
                            temp = temp shl 1
                            temp += px2Byte(j, i * 24 + m * 8 + n, bmp).toInt()
                        }
                        data[offset++] = temp.toByte()
                    }
                    j++
                }
                data[offset++] = '\n'.toByte()
                i++
            }
            // Only the filled part of the buffer is copied, which leaves the last two bytes free
            // for the spacing reset.
            var result = ByteArray(offset + 2)
            result[offset] = 0x1B
            result[offset + 1] = 0x32
            System.arraycopy(data, 0, result, 0, offset)
            return result
            }

        /**
         * 把文字居中，给文字左右加空格，由于数字为半角1字节，汉字为全角2字节，需要转成byte[]来计算
         * @param str 居中字符串，可为中英文
         * @param width 小票居中宽度
         * @return 根据居中距离加空格后的字符串
         */
        fun textCenter(str: String, width: Int): String {
            // With width 10, the text 合计 takes 4 GBK bytes and leaves 6, so three spaces go on
            // each side.
            val bytes = str.toByteArray(charset)
            val left = width - bytes.size
            // When there is one spare column or none, or the text is wider than width, the string
            // comes back unchanged.
            return if (left > 1) {
                str.padStart(str.length + left / 2, ' ').padEnd(str.length + left, ' ')
            } else str
        }

        fun selectChineseCharModel(): List<Byte> {
            // FS & puts the printer into Chinese character mode, so each GBK byte pair prints as
            // one glyph.
            return byteArrayOf(0x1C, 0x26).toList()
        }

        fun setAlignment(n: Int): List<Byte> {
            // ESC a n, where 0, 1 and 2 mean left, center and right.
            return byteArrayOf(27, 97, n.toByte()).toList()
        }

        fun setFontSize(n: Int): List<Byte> {
            return when (n) {
                // GS ! 0x11 doubles both width and height, and any other n resets to normal size.
                1 -> byteArrayOf(0x1D, 0x21, 0x11).toList()
                else -> byteArrayOf(0x1D, 0x21, 0x00).toList()
            }
        }

        fun printText(str: String): List<Byte> {
            val bytes = str.toByteArray(charset)
            return bytes.toList()
        }

        fun printLineText(str: String): List<Byte> {
            val bytes = (str + "\n").toByteArray(charset)
            return bytes.toList()
        }

        fun printBitmap(bitmap: Bitmap, width: Int, height: Int): List<Byte> {
            val bitmapByte = getBitmap(bitmap, width, height)
            return bitmapByte.toList()
        }

        /**
         * Builds one row of columns, reading strs, width and align at the same index, so width and
         * align need at least as many entries as strs. An align of 0 left-aligns, 2 right-aligns,
         * and any other value centers.
         */
        fun printColumnsText(strs: Array<String>, width: IntArray, align: IntArray): List<Byte> {
            var str = ""
            for (i in strs.indices) {
                val text = strs[i]
                val setWidth = width[i]
                val strToByte = text.toByteArray(charset).size
                if (setWidth - strToByte > 0) {

                    val strBytesLength = text.toByteArray(charset)
                    // The bytes beyond the character count equal the number of double-width
                    // characters, and subtracting them turns a byte width into a character count
                    // for padding. For example, 单价 is 4 bytes and 2 characters, so a width of 8
                    // gives textWidth 6, and padEnd adds 4 spaces for 8 printed columns.
                    val reduceEmWidth = strBytesLength.size - text.length
                    val textWidth = width[i] - reduceEmWidth
                    if (textWidth > 0) {
                        when (align[i]) {
                            0 -> str = str + text.padEnd(textWidth, ' ')
                            2 -> str += text.padStart(textWidth, ' ')
                            else -> {
                                // Centering 单价 with textWidth 6: padStart to 4 adds two spaces,
                                // and padEnd to 6 adds two more.
                                str += text.padStart((textWidth + text.length) / 2, ' ').padEnd(textWidth, ' ')
                            }
                        }
                    } else {
                        str += text
                    }
                } else {
                    // Text that fills or overflows its column goes on its own line. It is followed
                    // by width[i] spaces, at least one, so the next column starts at its usual
                    // offset on the following line.
                    str += text
                    str += "\n"
                    str += " ".padEnd(width[i], ' ')
                }
            }
            val bytes = (str + "\n").toByteArray(charset)
            return bytes.toList()
        }

        fun direction(n: Int): List<Byte> {
            // DIRECTION and REFERENCE are label-printer text commands, each ended by a newline.
            val bytes = ("DIRECTION " + n + "\n").toByteArray(charset)
            return bytes.toList()
        }

        fun reference(x: Int, y: Int): List<Byte> {
            val bytes = ("REFERENCE " + x + ", " + y + "\n").toByteArray(charset)
            return bytes.toList()
        }

        fun sizeBymm(m: Double, n: Double): List<Byte> {
            val bytes = ("SIZE " + m + "" + n + "").toByteArray(charset)
            return bytes.toList()
        }

        fun gapByMM(m: Double, n: Double): List<Byte> {
            val bytes = ("GAP " + m + "" + n + "").toByteArray(charset)
            return bytes.toList()
        }

        /**
         * RGB 转灰度值
         */
        private fun RGB2Gray(r: Int, g: Int, b: Int): Int {
            // The weights sum to 1.0, so gray stays within 0 to 255 for 8-bit channels, and toInt
            // truncates any fraction.
            return (r * 0.299 + g * 0.587 + b * 0.114).toInt() // 灰度转化公式
        }

        /**
         * 选择切刀模式并切纸
         */
        fun setCutPagerModerAndCutPager(m: Int, n: Int): ByteArray {
            // Only m equal to 66 builds GS V 66 n, which feeds and cuts. Any other m returns an
            // empty array, so nothing is sent.
            return if (m == 66) {
                byteArrayOf(0x1D, 0x56, m.toByte(), n.toByte())
            } else ByteArray(0)
        }
    }
}
