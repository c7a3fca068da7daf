package com.melledor.biz.library.usbserial

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbRequest
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.TimeoutException

/**
 * One interface of a device, written by bulkTransfer on its OUT endpoint and read by a UsbRequest
 * on its IN endpoint. No line settings are sent; the device keeps its own baud rate.
 */
class UsbSerialPort(
    val usbInterface: UsbInterface,
    val readEndpoint: UsbEndpoint,
    val writeEndpoint: UsbEndpoint
) {

    companion object {
        /**
         * Read size used when the IN endpoint reports no max packet size.
         */
        const val DEFAULT_READ_SIZE = 64
    }

    var connection: UsbDeviceConnection? = null
        private set

    private var request: UsbRequest? = null

    /**
     * One read asks for at most one packet of the IN endpoint.
     */
    private val readBuffer: ByteBuffer = ByteBuffer.allocate(
        if (readEndpoint.maxPacketSize > 0) readEndpoint.maxPacketSize else DEFAULT_READ_SIZE
    )

    /**
     * True while the request is queued and not yet returned by requestWait, which happens when a
     * read times out. The next read then waits for the same request instead of queueing again.
     */
    private var pending = false

    /**
     * Claims the interface and prepares the read request, so data can arrive as soon as this
     * returns.
     */
    fun open(connection: UsbDeviceConnection?) {
        if (connection == null) {
            throw IOException("Connection is null")
        }
        if (this.connection != null) {
            throw IOException("Port already open")
        }
        if (!connection.claimInterface(usbInterface, true)) {
            throw IOException("Could not claim interface ${usbInterface.id}")
        }
        val request = UsbRequest()
        if (!request.initialize(connection, readEndpoint)) {
            connection.releaseInterface(usbInterface)
            throw IOException("Could not initialize read request")
        }
        this.request = request
        this.pending = false
        this.connection = connection
    }

    fun close() {
        val connection = this.connection ?: return
        this.connection = null
        val request = this.request
        this.request = null
        pending = false
        try {
            if (request != null) {
                request.cancel()
                request.close()
            }
        } finally {
            connection.releaseInterface(usbInterface)
        }
    }

    /**
     * Waits up to timeout ms for one read and returns the bytes received, or an empty array when
     * nothing came in time.
     */
    @Suppress("DEPRECATION")
    fun read(timeout: Int): ByteArray {
        val connection = this.connection ?: throw IOException("Port not open")
        val request = this.request ?: throw IOException("Port not open")
        if (!pending) {
            readBuffer.clear()
            if (!request.queue(readBuffer, readBuffer.capacity())) {
                throw IOException("Could not queue read request")
            }
            pending = true
        }
        val done = try {
            connection.requestWait(timeout.toLong())
        } catch (e: TimeoutException) {
            return ByteArray(0)
        }
        pending = false
        if (done !== request) {
            throw IOException("Waiting for read request failed")
        }
        return readBuffer.array().copyOf(readBuffer.position())
    }

    /**
     * Writes all of src in one bulkTransfer and returns the count written.
     */
    @Synchronized
    fun write(src: ByteArray, timeout: Int): Int {
        val connection = this.connection ?: throw IOException("Port not open")
        val length = connection.bulkTransfer(writeEndpoint, src, src.size, timeout)
        if (length < 0) {
            throw IOException("Error writing ${src.size} bytes")
        }
        return length
    }
}
