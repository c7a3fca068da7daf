/*
 * Static helpers reached through the companion object format money, split text into lines of
 * limited display width, build a time-based serial, check that a native library exists and look up
 * the current process name. stringToLines calls substr over and over on what is left of the
 * string, moving forward by the number of characters each call returned. The library check runs in
 * two stages: a plain file test, then a reflective scan of the class loader's native directories.
 * No state is kept between calls.
 */
package com.melledor.biz.library

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log

import java.io.File
import java.nio.charset.Charset
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Formatter
import java.util.Locale

class Utils {

    companion object {

        /**
         * Uses the currency instance for Locale.CHINA, so the output has that locale's currency
         * symbol and grouping, not the device default's.
         */
        fun formatMoney(money: Double): String {
            val formatter = NumberFormat.getCurrencyInstance(Locale.CHINA)
            val formattedMoney = formatter.format(money) // 格式化后的金额字符串
            return formattedMoney
        }

        /**
         * Rounds to two decimals with no currency symbol; for example, 3.456 gives "3.46". The
         * decimal separator follows the default locale.
         */
        fun formatMoneyNone(money: Double): String {
            // 使用Formatter进行格式化
            val formattedMoney = Formatter().format("%.2f", money).toString()
            return formattedMoney
        }

        /**
         * Cuts s to at most length display units. A character whose high UTF-16 byte is zero
         * counts as 1 and any other counts as 2. For "a中" with length 2, the loop stops after
         * counting the high byte of 中. The index is then odd and that byte is nonzero, so the
         * index drops to 4 and "a" is returned.
         */
        fun substr(s: String, length: Int): String {
            var index = 2 // 跳过 BOM
            var len: Int = 0
            val utfCode = "Unicode"
            // The "Unicode" charset encodes big-endian UTF-16 with a leading BOM, so from index 2
            // the even indexes hold high bytes and the odd indexes hold low bytes.
            val bytes = s.toByteArray(Charset.forName(utfCode))
            while (index < bytes.size && len < length) {
                if (index % 2 == 1 || bytes[index] != 0.toByte())
                    len++
                index++
            }
            // An odd index means the loop stopped inside a character. A counted nonzero high byte
            // is dropped, which leaves the wide character out; a zero high byte is kept together
            // with its low byte.
            if (index % 2 == 1) {
                if (bytes[index - 1] != 0.toByte())
                    index--
                else
                    index++
            }
            return String(bytes, 0, index, Charset.forName(utfCode))
        }

        /**
         * max must be positive, because zero makes the division below throw ArithmeticException.
         * Each pass cuts the remainder to max units, then slices again from the original string at
         * the running character offset.
         */
        fun stringToLines(str: String, max: Int): List<String> {
            val utfCode = "Unicode"
            val strLength: Int = str.toByteArray(Charset.forName(utfCode)).size
            var cutStr = str
            var lastCutPlace = 0
            // The byte count includes the 2-byte BOM and two bytes per unit, so cutLength + 1
            // bounds the number of lines; the loop stops early once the string is used up.
            val cutLength = strLength / max
            val lines: ArrayList<String> = ArrayList()
            for (i: Int in 0..cutLength) {
                val line = substr(cutStr, max)
                lastCutPlace += line.length
                println(line)
                cutStr = str.substring(lastCutPlace, str.length)
                lines.add(line)
                if (cutStr.isEmpty()) break
            }
            return lines
        }

        fun log(message: String, type: Int) {
        }

        fun log(message: String){
            log(message, 0)
        }

        fun generateSN():String{
            val now = Date()
            val sdf = SimpleDateFormat("yyMMddHHmmss")
            val dateText = sdf.format(now)

            // 获取当前纳秒数
            val nanoseconds = System.nanoTime()

            // Throws StringIndexOutOfBoundsException if the nanoTime text is shorter than seven
            // characters.
            val nanoDigits = nanoseconds.toString().substring(5, 7) // 提取第6位和第7位数字

            // Gives a value from 0 to 999, padded to at least two digits, so 7 becomes "07". The
            // serial is therefore 16 or 17 characters: 12 date digits, 2 nano digits and 2 or 3
            // random digits.
            val randomDigits =  (Math.random() * 1000).toInt().toString().padStart(2, '0')

            // The log separates the parts with hyphens, but the returned serial has none.
            Log.d("APP", dateText +"-"+nanoDigits+"-"+randomDigits);
            return dateText + nanoDigits + randomDigits
        }

        /**
         * 通过反射读取 nativeLibraryDirectories，检查 so 是否存在
         */
        fun checkSoByDynamic(soName:String):Boolean{
            var ret:Boolean = false
            try {

                // Here javaClass is the companion's class. The superclass of its loader is taken
                // as the class that declares pathList. A missing field or a failed cast is caught
                // below, and the result stays false.
                val classLoader = javaClass.classLoader!!
                val baseClassLoaderClass = classLoader.javaClass.superclass!!
                // 获取 pathList 字段
                val pathListField = baseClassLoaderClass.getDeclaredField("pathList")
                pathListField.isAccessible = true
                // 获取 pathList 实例
                val pathListInstance = pathListField.get(classLoader)
                val dexPathList = Class.forName("dalvik.system.DexPathList")
                val nativeLibraryDirectory = dexPathList.getDeclaredField("nativeLibraryDirectories")
                nativeLibraryDirectory.isAccessible = true
                val nativeLibraryDirectories = nativeLibraryDirectory.get(pathListInstance)

                // Only from API 23 is the field treated as a List of File directories; on older
                // versions it is only logged and the result stays false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    for (nativeLibraryDirectory in (nativeLibraryDirectories as List<File>)) {
                        val filePath = nativeLibraryDirectory.absolutePath + "/" + soName
                        val file = File(filePath)
                        if (file.exists()) {
                            ret = true
                            break
                        }
                    }
                } else {
                    Log.d("APP", nativeLibraryDirectories.toString())
                }
            }catch (e:Throwable){
                e.printStackTrace()
            }
            return ret
        }

        /**
         * Returns true only when the file exists in applicationInfo.nativeLibraryDir and the
         * reflective scan also finds it. The ok message is logged whenever the first check passes,
         * whatever the scan returns.
         */
        fun checkSoExist(context:Context,soName:String):Boolean {
            var ret:Boolean = false
            try {
                val soPath = File(context.applicationInfo.nativeLibraryDir, soName)
                if (soPath.exists()) {
                    ret = checkSoByDynamic(soName)
                    Log.d("KEY", "checkSoByDynamic is ok")
                }

                if (!ret) {
                    Log.d("KEY", "${soName} not found in path: ${soPath.absolutePath}")
                }

            }catch (e:Throwable){
                e.printStackTrace()
            }

            return ret
        }

        /**
         * Compares this process's pid with each running app process and returns the first
         * non-empty name, or null when no process matches.
         */
        fun getProcessName(context: Context): String? {
            val pid = android.os.Process.myPid()
            val mActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (appProcess in mActivityManager.runningAppProcesses) {
                if (appProcess.pid == pid) {
                    if (appProcess.processName.length>0) return appProcess.processName

                }
            }
            return null
        }
    }
}
