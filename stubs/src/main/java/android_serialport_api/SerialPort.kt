// Stand-in for android_serialport_api.SerialPort (native tty access, not served): no device
// exists here, so each device path is an in-memory channel. A run feeds the bytes the device
// sends (feed) and reads back what the app wrote (written).
package android_serialport_api

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

@Suppress("UNUSED_PARAMETER")
class SerialPort(device: File, baudrate: Int, flags: Int) {
    private val channel = channelOf(device.absolutePath)

    @Volatile
    private var closed = false

    /** Bytes from the device. A read blocks, like on a tty, until at least one byte has come. */
    val inputStream: InputStream = object : InputStream() {
        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) == -1) -1 else one[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (off < 0 || len < 0 || len > b.size - off) throw IndexOutOfBoundsException()
            if (len == 0) return 0
            return channel.take(b, off, len) { closed }
        }

        override fun available(): Int = if (closed) 0 else channel.available()

        override fun close() = this@SerialPort.close()
    }

    /** Bytes to the device, kept for [written]. */
    val outputStream: OutputStream = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            if (closed) throw IOException("serial port closed")
            channel.written.append(b, off, len)
        }

        override fun close() = this@SerialPort.close()
    }

    /** Closes this port; a read waiting on it fails. The device's channel stays for the next open. */
    fun close() {
        closed = true
        channel.wakeReaders()
    }

    private class Channel {
        private val lock = ReentrantLock()
        private val arrived = lock.newCondition()
        private var incoming = ByteArray(256)
        private var count = 0
        val written = Written()

        fun put(bytes: ByteArray) = lock.withLock {
            if (count + bytes.size > incoming.size) {
                incoming = incoming.copyOf(maxOf(incoming.size * 2, count + bytes.size))
            }
            System.arraycopy(bytes, 0, incoming, count, bytes.size)
            count += bytes.size
            arrived.signalAll()
        }

        fun take(b: ByteArray, off: Int, len: Int, isClosed: () -> Boolean): Int = lock.withLock {
            while (count == 0) {
                if (isClosed()) throw IOException("serial port closed")
                arrived.await()
            }
            if (isClosed()) throw IOException("serial port closed")
            val n = minOf(len, count)
            System.arraycopy(incoming, 0, b, off, n)
            System.arraycopy(incoming, n, incoming, 0, count - n)
            count -= n
            n
        }

        fun available(): Int = lock.withLock { count }

        fun wakeReaders() = lock.withLock { arrived.signalAll() }
    }

    private class Written {
        private val bytes = ByteArrayOutputStream()

        @Synchronized
        fun append(b: ByteArray, off: Int, len: Int) = bytes.write(b, off, len)

        @Synchronized
        fun snapshot(): ByteArray = bytes.toByteArray()
    }

    companion object {
        private val channels = HashMap<String, Channel>()

        private fun channelOf(path: String): Channel =
            synchronized(channels) { channels.getOrPut(File(path).absolutePath) { Channel() } }

        /** The device at [path] sends [bytes]: they become readable from its port's inputStream. */
        @JvmStatic
        fun feed(path: String, bytes: ByteArray) = channelOf(path).put(bytes)

        /** Everything the app has written to the device at [path] so far. */
        @JvmStatic
        fun written(path: String): ByteArray = channelOf(path).written.snapshot()
    }
}
