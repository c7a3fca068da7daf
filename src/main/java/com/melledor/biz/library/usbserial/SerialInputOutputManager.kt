package com.melledor.biz.library.usbserial

import java.io.IOException

/**
 * Reads the port on the thread running it and hands every non-empty read to the listener.
 * Writes go out at once on the caller's thread.
 */
class SerialInputOutputManager(private val port: UsbSerialPort?, private val listener: Listener) : Runnable {

    companion object {
        /**
         * How long one read waits, so a stop is noticed while no data comes.
         */
        const val READ_WAIT_MILLIS = 100

        const val WRITE_WAIT_MILLIS = 1000
    }

    interface Listener {

        fun onNewData(data: ByteArray?)

        fun onRunError(e: Exception?)
    }

    @Volatile
    private var stopped = false

    fun writeAsync(data: ByteArray) {
        val port = this.port ?: throw IOException("Port is null")
        port.write(data, WRITE_WAIT_MILLIS)
    }

    fun stop() {
        stopped = true
    }

    /**
     * Loops until stop. An exception, including one thrown by the listener, ends the loop and is
     * passed to onRunError unless stop was called before.
     */
    override fun run() {
        try {
            val port = this.port ?: throw IOException("Port is null")
            while (!stopped) {
                val data = port.read(READ_WAIT_MILLIS)
                if (data.isNotEmpty()) {
                    listener.onNewData(data)
                }
            }
        } catch (e: Exception) {
            if (!stopped) {
                listener.onRunError(e)
            }
        }
    }
}
