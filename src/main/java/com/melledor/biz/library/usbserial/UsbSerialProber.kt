package com.melledor.biz.library.usbserial

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

/**
 * Finds attached devices that can be used as a serial port, that is every device with an
 * interface holding a bulk IN and a bulk OUT endpoint.
 */
class UsbSerialProber {

    companion object {

        private val prober: UsbSerialProber by lazy { UsbSerialProber() }

        fun getDefaultProber(): UsbSerialProber {
            return prober
        }
    }

    /**
     * One driver per attached device with at least one such interface, with one port per
     * interface. A null manager gives an empty list.
     */
    fun findAllDrivers(usbManager: UsbManager?): List<UsbSerialDriver> {
        val drivers = ArrayList<UsbSerialDriver>()
        if (usbManager == null) {
            return drivers
        }
        for (device in usbManager.deviceList.values) {
            val ports = findPorts(device)
            if (ports.isNotEmpty()) {
                drivers.add(UsbSerialDriver(device, ports))
            }
        }
        return drivers
    }

    private fun findPorts(device: UsbDevice): List<UsbSerialPort> {
        val ports = ArrayList<UsbSerialPort>()
        for (i in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(i) ?: continue
            val readEndpoint = findBulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN)
            val writeEndpoint = findBulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT)
            if (readEndpoint != null && writeEndpoint != null) {
                ports.add(UsbSerialPort(usbInterface, readEndpoint, writeEndpoint))
            }
        }
        return ports
    }

    private fun findBulkEndpoint(usbInterface: UsbInterface, direction: Int): UsbEndpoint? {
        for (i in 0 until usbInterface.endpointCount) {
            val endpoint = usbInterface.getEndpoint(i) ?: continue
            if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.direction == direction) {
                return endpoint
            }
        }
        return null
    }
}
