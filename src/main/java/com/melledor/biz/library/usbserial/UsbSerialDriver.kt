package com.melledor.biz.library.usbserial

import android.hardware.usb.UsbDevice

/**
 * An attached device and its ports, one per interface with a bulk IN and a bulk OUT endpoint.
 */
class UsbSerialDriver(val device: UsbDevice, val ports: List<UsbSerialPort>)
