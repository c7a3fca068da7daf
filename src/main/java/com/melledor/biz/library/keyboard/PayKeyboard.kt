/*
 * Drives a USB serial pay keypad with an 8-character display. init finds the device by vendor and
 * product ID, opens its first port and starts a SerialInputOutputManager thread, which calls
 * onNewData for each incoming chunk. onNewData unpacks frames that start with 0x02, end with 0x03
 * and carry an LRC byte. In the default mode it runs key frames through a small calculator held in
 * num1, op, num2 and displayString; in KEYBOARD_MODE_JG only pay, cancel and a few other keys act.
 * Results go out through the on* callback properties. Output goes back through updateDisplay or
 * showTips into sendData, and once a payment starts lock blocks key input until payState,
 * payCancel or a cancel key clears it.
 */
package com.melledor.biz.library.keyboard

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.util.Log
import com.melledor.biz.library.Const
import com.melledor.biz.library.usbserial.SerialInputOutputManager
import com.melledor.biz.library.usbserial.UsbSerialDriver
import com.melledor.biz.library.usbserial.UsbSerialPort
import com.melledor.biz.library.usbserial.UsbSerialProber
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger
import kotlin.experimental.and

/**
 * Listens to the serial read thread, so onNewData runs on that thread rather than on the thread
 * that called init.
 */
class PayKeyboard : SerialInputOutputManager.Listener {

    /**
     * Kept from init for building the permission request in open.
     */
    private var context: Context? = null;
    private var usbManager: UsbManager? = null;
    private var device: UsbDevice? = null;
    private var connection: UsbDeviceConnection? = null;
    /**
     * Device and driver stay set after close, so open can reopen the same keypad without calling
     * init again.
     */
    private var driver: UsbSerialDriver? = null;
    private var port: UsbSerialPort? = null;
    private var serialManager: SerialInputOutputManager? = null;

    /**
     * Left operand or running result; num2 is the right operand and stays set after '=' so a
     * repeated '=' can reuse it.
     */
    private var num1: String? = null
    private var num2: String? = null
    /**
     * While true, key-downs are dropped except the cancel key of the current mode; set when onPay
     * or onPayForFace is fired.
     */
    var lock = false

    /**
     * Key code of the pending operator, or -1 when none is pending.
     */
    private var op: Int = -1

    var mode: Int = 0

    /**
     * Maps a wifi level of 0 to 4 to the bits sent in the sign byte; updateSign caps the index at
     * 4.
     */
    private val SignalLevels = intArrayOf(0, 8, 12, 14, 15)

    /**
     * When true together with lock, even the cancel key is ignored.
     */
    var disable: Boolean = false

    var onException: (e: Exception) -> Unit = {};

    var onAvailable: () -> Unit = {};

    var onKeyUp: (keyCode: Int, keyName: String) -> Unit = { _, _ -> }

    var onKeyDown: (keyCode: Int, keyName: String) -> Unit = { _, _ -> }

    var onPay: (total: Double) -> Unit = {};

    var onPayForFace: (total: Double) -> Unit = {};

    var onCancel: () -> Unit = {}

    var onResult: (result: Double) -> Unit = {};

    var onClose: () -> Unit = {};

    var onSetup: () -> Unit = {};

    var onClean: () -> Unit = {};

    /**
     * Amount of the last pay request, resent by repay.
     */
    var total = 0.0


    companion object {

        /**
         * Shared instance created on first use; the constructor is still public, so other
         * instances are possible.
         */
        val instance: PayKeyboard by lazy { PayKeyboard() }


        /**
         * Matched by isDevice against each driver's device during init.
         */
        const val VENDOR_ID = 0x1A86;
        const val PRODUCT_ID = 0x7523;

        /**
         * Keys in this map are typed as digits; the value is the digit appended to displayString.
         */
        val numMap = mapOf(
            KEY_NUM_0 to 0,
            KEY_NUM_1 to 1,
            KEY_NUM_2 to 2,
            KEY_NUM_3 to 3,
            KEY_NUM_4 to 4,
            KEY_NUM_5 to 5,
            KEY_NUM_6 to 6,
            KEY_NUM_7 to 7,
            KEY_NUM_8 to 8,
            KEY_NUM_9 to 9
        )

        /**
         * Names for non-digit keys; a key code in neither map is ignored in onNewData.
         */
        val keyNameMap = mapOf<Int, String>(
            KEY_POINT to ".",
            KEY_EQUAL to "=",
            KEY_MULTIPLY to "*",
            KEY_DIVISION to "/",
            KEY_MINUS to "-",
            KEY_PLUS to "+",
            KEY_ENTER to "ENTER",
            KEY_ESC to "ESC",
            KEY_NONE to "None",
            KEY_RETURN to "Return",
            KEY_BACKSPACE to "Backspace",
            KEY_SETUP to "Setup"

        )


        const val KEY_NUM_0 = 0x09
        const val KEY_NUM_1 = 0x1F
        const val KEY_NUM_2 = 0x0F
        const val KEY_NUM_3 = 0x0E
        const val KEY_NUM_4 = 0x02
        const val KEY_NUM_5 = 0x01
        const val KEY_NUM_6 = 0x10
        const val KEY_NUM_7 = 0x05
        const val KEY_NUM_8 = 0x04
        const val KEY_NUM_9 = 0x03

        const val KEY_POINT = 0x13
        const val KEY_EQUAL = 0x0D


        const val KEY_MULTIPLY = 0x08
        const val KEY_DIVISION = 0x07
        const val KEY_MINUS = 0x06
        const val KEY_PLUS = 0x14

        const val KEY_ENTER = 0x17
        const val KEY_ESC = 0x15

        const val KEY_RETURN = 0x0C
        const val KEY_NONE = 0x1E

        const val KEY_BACKSPACE = 0x1C

        const val KEY_SETUP = 0x1D


        /**
         * In the default mode, keys drive the calculator and onKeyDown; in KEYBOARD_MODE_JG only
         * pay, cancel, clean and setup keys act.
         */
        const val KEYBOARD_MODE_DEFAULT = 0
        const val KEYBOARD_MODE_JG = 1


    }

    /**
     * Per-frame sequence number; only its low byte is sent, so it wraps every 256 frames.
     */
    private val SEQ = AtomicInteger(0);

    /**
     * Digits typed for the current operand; new digits stop being accepted at 8 characters, the
     * display width.
     */
    private var displayString = StringBuffer()
    /**
     * Tip text being shown; while set, refresh repeats it instead of the number, and typing a
     * digit or backspace clears it.
     */
    private var lastTip: String? = null

    /**
     * Untruncated text of the last number shown; ENTER uses it as the amount to pay.
     */
    private var lastDisplay :String? = null


    /**
     * Opens only the first driver whose device matches; if none matches, nothing is opened and no
     * callback fires.
     */
    fun init(context: Context) {
        this.context = context
        usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager;
        val availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        for (driver in availableDrivers) {
            if (driver.device?.let { isDevice(it) }!!) {
                this.driver = driver;
                this.device = driver.device;
                open()
                break
            }
        }
    }

    /**
     * Without permission, initPort is not called here; the grant arrives as a broadcast of
     * Const.ACTION_USB_PERMISSION to this package.
     */
    fun open() {


        if (usbManager!!.hasPermission(device)) {
            initPort()
        } else {
            try {
                usbManager!!.requestPermission(
                    device,
                    PendingIntent.getBroadcast(
                        context,
                        Const.REQUEST_CODE_PAY_KEYBOARD,
                        Intent(Const.ACTION_USB_PERMISSION).setPackage(context!!.packageName),
                        PendingIntent.FLAG_MUTABLE
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Log.d("KEY", "pay keyboard no permission")
        }

    }

    /**
     * Locks again and sends the stored total to onPay, for retrying a payment after a failure.
     */
    fun repay() {

        lock = true
        showTips("pay---")
        onPay(total);

    }

    /**
     * Does nothing if the port is not open. On success the calculator state is cleared without
     * showing "0", so the "success" tip stays on screen; on failure only lock is cleared, so the
     * amount is kept and ENTER can pay again.
     */
    fun payState(success: Boolean) {
        Log.d("KEY", "OKOK payState")
        if (port != null) {
            if (success) {
                reset(false)
                showTips("success")
            } else {
                Log.d("KEY", "OKOK payState false")
                lock = false
                showTips("fail")
            }

        }
    }

    /**
     * Clears state and unlocks, leaving the "cancel" tip on screen.
     */
    fun payCancel() {
        Log.d("KEY", "CANCEL PAY")
        if(port != null){
            reset(false)
            showTips("cancel")
        }
    }

    /**
     * Stops the reader before closing connection and port; the finally block clears the fields and
     * calls onClose even if a close throws.
     */
    fun close() {
        Log.d("KEY", "key close")
        try {
            if (null != serialManager)
                serialManager!!.stop();
            if (null != connection)
                connection!!.close();
            if (null != port)
                port!!.close();
        } catch (e: Exception) {
            e.printStackTrace();
        } finally {
            serialManager = null;
            port = null;
            connection = null;
            onClose();
        }
    }

    fun isDevice(usbDevice: UsbDevice): Boolean {
        return usbDevice.vendorId == VENDOR_ID && usbDevice.productId == PRODUCT_ID
    }


    // wifi level bits are flagged with 0x40, an active mobile signal adds 0x80
    fun updateSign(wifi: Int, gprs: Int) {
        var signByte = when {
            wifi > 0 -> {
                var level = 0
                var max = wifi
                if (max > 4) max = 4
                level = level or SignalLevels[max]
                0x40 or level
            }
            else -> {
                0x00
            }
        }
        signByte = when {
            gprs > 0 -> {
                0x80 or signByte
            }
            else -> {
                signByte
            }
        }


        // Stored in I2C's shared signByte and then sent out by refresh, which redraws the current
        // tip or number.
        I2C.signByte = signByte.toByte()
        Log.d("APP", "update wifi sign")
        refresh();

    }

    /**
     * Uses the driver's first port. reset(true) comes after the reader has started, so the first
     * "0" frame goes out through the new serialManager.
     */
    private fun initPort(retry: Boolean = true) {
        try {
            connection = usbManager!!.openDevice(device!!)
            port = driver!!.ports[0]
            displayString = StringBuffer()
            port!!.open(connection)
            serialManager = SerialInputOutputManager(port, this)
            val thread = Thread(serialManager)
            thread.start()
            onAvailable();
            reset(true)
        } catch (e: Exception) {
            e.printStackTrace()
            onException(e)
            // A failure tears everything down and calls initPort once more; a second failure is
            // only reported.
            if (retry) reopen()
        }
    }

    /**
     * Same teardown as close but without onClose, then a single initPort attempt with retry off,
     * so the two cannot recurse.
     */
    private fun reopen() {
        try {
            if (null != serialManager)
                serialManager!!.stop();
            if (null != connection)
                connection!!.close();
            if (null != port)
                port!!.close();
        } catch (e: Exception) {
            e.printStackTrace();
        } finally {
            serialManager = null;
            port = null;
            connection = null;
        }
        initPort(false)
    }

    /**
     * Errors from the read thread are not passed on to onException.
     */
    override fun onRunError(e: Exception?) {
    }

    /**
     * One chunk may hold several frames; each is checked in turn, and the first bad frame drops
     * the rest of the chunk.
     */
    override fun onNewData(rawData: ByteArray?) {


        // A chunk must start with an ACK (0x06) or a frame start (0x02); anything else is dropped
        // whole.
        if (rawData!![0] != 0x06.toByte() && rawData!![0] != 0x02.toByte()) {
            return

        }
        val buffer = ByteBuffer.wrap(rawData)
        while (buffer.remaining() > 0) {


            // An ACK byte may come before a frame; it is consumed, and the frame that follows is
            // not treated as a key event.
            var packetType = buffer.get()
            val isAck = packetType == 6.toByte()
            if (isAck) {
                packetType = buffer.get()
            }


            if (packetType != 2.toByte()) {
                return
            }


            // Only the low byte of the length field is kept. The length counts one byte, the id,
            // two more bytes and the payload, so the payload is length - 4 bytes.
            val length = (buffer.getShort().toInt() and 0x00FF).toShort()


            // The LRC covers the same range that sendData uses, from the first length byte up to
            // the index of the 0x03 end byte.
            val lrc = PayKeyboardUtil.lrc(
                rawData,
                buffer.position() - 2,
                buffer.position() + length
            )
            buffer.get()
            val id = buffer.get() and 0xFF.toByte()

            buffer.getShort()

            val data = ByteArray(length - 4)
            buffer.get(data)

            val ender = buffer.get()
            if (ender != 0x03.toByte()) {
                Log.d("KEY", "Date KEY error for 3")
                return

            }


            val receivedLrc = buffer.get() and 0xFF.toByte()
            if (receivedLrc != lrc.toByte()) {
                Log.d("KEY", "Date KEY lrc error:$lrc")
                return
            }


            // Only non-ACK frames with id 0xA3 are key events. data[0] == 0x01 is a key-down and
            // anything else a key-up; data[1] is the key code.
            if (!isAck && id == 0xA3.toByte()) {
                val keyCode = data[1] and 0xFF.toByte()
                if (lock) {
                    if(disable){
                        return
                    }

                    // Cancel while locked: PLUS in KEYBOARD_MODE_JG, ESC in the default mode. Both
                    // unlock through reset(true).
                    if(data[0] == 0x01.toByte()){
                        if(mode == KEYBOARD_MODE_JG){
                            if(keyCode == KEY_PLUS.toByte()){
                                reset(true);
                                onCancel();
                            }

                        }else if(mode == KEYBOARD_MODE_DEFAULT){
                            if(keyCode == KEY_ESC.toByte()){
                                reset(true);
                                onCancel();
                            }

                        }
                    }

                    Log.d("KEY","key lock:$keyCode")
                    return
                }
                // Digits are named by their value and other keys by keyNameMap; unknown codes end
                // processing of the chunk here.
                val keyName = if (numMap.containsKey(keyCode.toInt())) numMap[keyCode.toInt()].toString() else keyNameMap.get(keyCode.toInt())
                    ?: return;
                if (data[0] != 0x01.toByte()) {
                    Log.d("KEY", "onKeyUp:" + keyName)
                    onKeyUp(keyCode.toInt(), keyName)

                    return
                }

                Log.d("KEY", "keydown keyCode:$keyCode:keyName:$keyName")



                // Digit and point entry runs in both modes, before the mode check.
                if (displayString.length < 8) {
                   if(numMap.containsKey(keyCode.toInt()) || keyCode ==  KEY_POINT.toByte()){
                       // Both operands set means '=' was just pressed, so a new digit starts a new
                       // calculation.
                       if (num1 != null && num2 != null) {
                           num1 = null
                           num2 = null
                           op = -1
                       }
                       lastTip = null
                       // Replaces a lone leading "0" with the digit, but keeps it before a point,
                       // so "0" then "." gives "0.".
                       if (displayString.length == 1 && displayString.toString() == "0" && keyCode !=  KEY_POINT.toByte()) {
                           displayString.deleteCharAt(0)
                       }

                       if(keyCode ==  KEY_POINT.toByte()){
                           if(displayString.length == 0){
                               // A point on empty input becomes "0."; a second point in the same
                               // number is ignored.
                               displayString.append("0.")
                           }else{
                               if(displayString.indexOf(".") == -1){
                                   displayString.append(".")
                               }
                           }
                       }else{
                           displayString.append(numMap[keyCode.toInt()].toString())
                       }


                       Log.d("KEY", "KEY number:" + displayString.toString())
                       refresh()
                   }
                }


                // Default mode: every key-down reaches onKeyDown at the end, except the ENTER
                // press that finishes a calculation.
                if (mode != KEYBOARD_MODE_JG) {
                    Log.d("APP", "key evnet :$keyCode")
                    if (keyCode == KEY_ESC.toByte()) {
                        reset(true);
                        onCancel();
                    }

                    if (keyCode == KEY_BACKSPACE.toByte()) {
                        if (displayString.length > 0) {
                            lastTip = null
                            displayString.deleteCharAt(displayString.length - 1)
                        }
                        refresh()
                    }

                    if (keyCode == KEY_EQUAL.toByte()) {
                        // Repeated '=': applies op with the same num2 to the previous result
                        // again.
                        if (null != num1 && null != num2) {
                            num1 = PayKeyboardUtil.calculate(num1, num2, op)
                            updateDisplay(num1!!)
                            onResult(num1!!.toDouble())
                        } else if (num1 != null && displayString.length > 0) {
                            num2 = displayString.toString()
                            num1 = PayKeyboardUtil.calculate(num1, num2, op)
                            updateDisplay(num1!!)
                            displayString = StringBuffer()
                            onResult(num1!!.toDouble())
                        }
                    }

                    // An operator after '=' drops num2 so num1 becomes the left operand. With a
                    // pending operand and a typed number, the running result is computed at once
                    // with the pending operator. Either way the pressed key becomes op.
                    if(keyCode == KEY_PLUS.toByte() || keyCode == KEY_MINUS.toByte() || keyCode == KEY_MULTIPLY.toByte() || keyCode == KEY_DIVISION.toByte()){
                        Log.d("KEY", "$num1:$num2")
                       if(null != num1 && null != num2){
                           num2 = null
                       }
                        Log.d("KEY", "$num1:calculate:$displayString")
                        if (null != num1 &&  displayString.length > 0) {
                            num2 = displayString.toString()
                            num1 = PayKeyboardUtil.calculate(num1, num2, op)
                            updateDisplay(num1!!)
                            displayString = StringBuffer()
                            num2 = null
                        } else if(displayString.length > 0){
                            num1 = displayString.toString()
                            Log.d("KEY", "num 1 = $num1")
                            displayString = StringBuffer()
                        }
                        op = keyCode.toInt()
                    }


                    if (keyCode == KEY_ENTER.toByte()) {
                        // ENTER with a pending operation only computes and shows the result,
                        // clears num1, num2 and op, and returns without paying.
                        if (num1 != null && op != -1 && displayString.length > 0) {
                            num2 = displayString.toString()
                            val result = PayKeyboardUtil.calculate(num1, num2, op)

                            updateDisplay(result)
                            displayString = StringBuffer()
                            num1 = null
                            num2 = null
                            op = -1
                            onResult(result.toDouble())

                            Log.d("KEY", "num KEY_ENTER = $num1")
                            return
                        }else if(lastDisplay != null){
                            if(lastDisplay!!.length > 0){
                                val amount = lastDisplay!!.toDouble()
                                if(amount > 0){
                                    lock = true;
                                    showTips("pay---")
                                    total = amount
                                    onPay(amount);
                                }
                            }

                        }
                    }

                    if (keyCode == KEY_SETUP.toByte()) {
                        onSetup();
                    }

                    // KEY_NONE clears everything, including lock, and reports onClean.
                    if(keyCode == KEY_NONE.toByte()){
                        reset(true);
                        onClean();
                    }

                    onKeyDown(keyCode.toInt(), keyName);

                } else {
                    // In this mode ENTER goes to onPayForFace and ESC to onPay, both with the
                    // amount shown; no calculator keys apply.
                    if(keyCode == KEY_ENTER.toByte() || keyCode == KEY_ESC.toByte()){
                        if(lastDisplay != null){
                            if(lastDisplay!!.length > 0){
                                val amount = lastDisplay!!.toDouble()
                                if(amount > 0){
                                    lock = true;
                                    showTips("pay---")
                                    total = amount
                                    if(keyCode == KEY_ENTER.toByte()){
                                        onPayForFace(amount);
                                    }else{
                                        onPay(amount);
                                    }
                                }
                            }
                        }
                    }

                    if (keyCode ==KEY_PLUS.toByte()) {
                        reset(true);
                        onCancel();
                    }

                    if(keyCode == KEY_NONE.toByte()){
                        reset(true);
                        onClean();
                    }

                    if(keyCode == KEY_SETUP.toByte()){
                        onSetup();
                    }

                }

            }
        }

    }

    /**
     * Redraws the tip if one is set; otherwise redraws the typed digits, or "0" when nothing is
     * typed.
     */
    private fun refresh() {
        if (lastTip != null && lastTip!!.length > 0) {
            showTips(lastTip!!);
            return;
        }
        val str = if (displayString.length == 0) "0" else displayString.toString()

        updateDisplay(str)
    }

    /**
     * Pass false to leave a tip on screen that was shown after the reset; lastDisplay is still set
     * to "0" either way.
     */
    fun reset(show : Boolean) {
        num1 = null
        num2 = null
        op = -1
        lock = false
        displayString = StringBuffer()
        lastDisplay =  "0"
        if(show){
            updateDisplay("0")
        }

    }

    /**
     * Cuts the tip to 8 characters. One shorter than 7 gets (8 - length) / 2 spaces appended; for
     * example "fail" becomes "fail" plus 2 spaces and "pay---" gets 1.
     */
    private fun showTips(tip: String) {

        if (tip.length > 8) {
            lastTip = tip.substring(0, 8)
        } else {
            lastTip = tip;
        }
        if (tip.length < 7) {
            val stringBuffer = StringBuffer(tip)
            val count = (8 - tip.length) / 2

            for (i in 0 until count) {
                stringBuffer.append(" ")
            }
            lastTip = stringBuffer.toString()
        }
        // Sent with type 0x1C, the same type updateDisplay uses, but built with the second I2C
        // argument set to false.
        val data = I2C(lastTip, false).toBytes()
        sendData(data, 0x1C.toByte())
    }

    /**
     * The display gets at most 8 characters, while lastDisplay keeps the full string for ENTER to
     * parse.
     */
    private fun updateDisplay(str: String) {

        val tip = if (str.length > 8) str.substring(0, 8) else str
        lastDisplay = str
        val data = I2C(tip).toBytes()
        sendData(data, 0x1C.toByte())
    }

    /**
     * Frame layout: 0x02, a 2-byte big-endian length, a sequence byte, the type, the data, 0x03
     * and an LRC, so 7 bytes of overhead. For example, 10 data bytes give a 17-byte frame with
     * length 12.
     */
    private fun sendData(data: ByteArray, type: Byte) {
        val dataBytes = ByteArray(data.size + 7)
        dataBytes[0] = 0x02
        val len = data.size + 2
        dataBytes[1] = (len shr 8 and 0xFF).toByte()
        dataBytes[2] = (len and 0xFF).toByte()
        dataBytes[3] = (SEQ.andIncrement and 0xFF).toByte()
        dataBytes[4] = type


        for (i in data.indices) {
            dataBytes[i + 5] = data[i]
        }

        dataBytes[dataBytes.size - 2] = 0x03
        // LRC range is from index 1, the first length byte, to the index of the 0x03 end byte,
        // matching the check in onNewData.
        dataBytes[dataBytes.size - 1] = PayKeyboardUtil.lrc(dataBytes, 1, dataBytes.size - 2).toByte()
        try {
            // Write errors, including a null serialManager when the port is closed, are only
            // printed.
            serialManager!!.writeAsync(dataBytes)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
