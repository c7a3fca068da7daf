package com.melledor.biz.library.device

import android_serialport_api.SerialPort
import com.melledor.biz.library.HexDump
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStream
import java.util.Timer
import kotlin.concurrent.fixedRateTimer
import org.jetbrains.anko.doAsync

class SerialScaner {
    var onResult :(String)->Unit = {}
    var mScanSerialPort : SerialPort? = null
    var scanning = false
    var timer : Timer? = null
    private var path = "/dev/ttyS4"

    companion object {
        val instance by lazy { SerialScaner() }
    }

    fun setPath(str : String) {
        path = str
    }

    fun open() {
        // Set before the background setup starts, so a second call during setup returns here.
        if (scanning) {
            return
        }
        scanning = true

        doAsync {
            val file = File(path)
            try {
                mScanSerialPort = SerialPort(file,9600,0)
                Thread.sleep(200)
                val os =  mScanSerialPort!!.outputStream

                os.write(HexDump.hexStringToByteArray("7E000801000201ABCD"))
                os.flush()
                //开启一次扫码
                os.write(HexDump.hexStringToByteArray("7E000801000600ABCD"))
                os.flush()
                var ins = mScanSerialPort!!.inputStream
                var reply = ByteArray(7)
                // Consumes up to 7 bytes before polling starts, so they are not counted toward the
                // 18-character result.
                ins.read(reply)
                // One reader and one buffer for all ticks, so read-ahead and short reads are kept.
                val reader = InputStreamReader(ins, Charsets.UTF_8)
                val buffer = StringBuffer()
                // poll the scanner every 200 ms for an 18-character result
                timer = fixedRateTimer("scantime", false, 200, 200){
                    try {
                        val buf = CharArray(18 - buffer.length)
                        // Reads add up until 18 characters have come, which are reported.
                        val readSize = reader.read(buf, 0, buf.size)
                        if (readSize > 0) buffer.append(buf, 0, readSize)

                        if (buffer.length == 18) {
                            onResult(buffer.toString())
                            // The timer is cancelled before close() so no later tick reads from
                            // the released port.
                            timer?.cancel()
                            timer = null
                            close()
                        }

                    }catch (e:Exception) {
                        // A failed read stops the polling; the port is released at the next close().
                        cancel()
                    }
                }
            }catch (e:Exception) {
                e.printStackTrace()

            }
        }
    }

    fun close() {
        // Cleared first so open() can run again even if the write below throws.
        scanning = false
        timer?.cancel()
        timer = null
        if (mScanSerialPort != null) {
            try {
                val os:OutputStream = mScanSerialPort!!.outputStream
                //关闭一次扫码
                os.write(HexDump.hexStringToByteArray("7E000801000200ABCD"))
                os.flush()
                mScanSerialPort!!.close()
                mScanSerialPort = null
            }catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
