/*
 * Drives a small customer-facing secondary LCD through the LcdJni driver. It shows a clock, a
 * shop-info screen and the amount being keyed in, and turns numeric keypad events into a decimal
 * amount. init must run first: every drawing method except displayImage returns early until init
 * has set sublcd. A 128x64 panel is drawn with the driver's own text call, while any other size
 * gets text rendered onto an Android Bitmap that displayImage rotates and pushes as raw pixels.
 * Key handling keeps the typed characters in keys and the parsed value in amount, and reports
 * confirm and setup presses through the event callbacks.
 */
package com.melledor.biz.library.device

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.text.TextPaint
import android.util.Log
import android.view.KeyEvent
import com.melledor.biz.library.Cashier
import com.melledor.biz.library.TtsService
import com.goodchip.sublcd.LcdJni
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import kotlin.concurrent.scheduleAtFixedRate
import kotlin.concurrent.timer

class SzgoodchipLcd {

    /**
     * Non-null only after a successful init; isAvailable checks it, and the draw methods rely on
     * that check before using !!.
     */
    var sublcd: LcdJni? = null
    /**
     * Characters typed so far, one per entry, joined and parsed into amount after each digit or
     * dot; e.g. ["1","2",".","5"] joins to "12.5" and gives 12.5.
     */
    var keys = mutableListOf<String>()
    var amount = 0.0
    /**
     * When true, keyEvent drops every key without touching keys, amount or the screen.
     */
    var lock = false
    /**
     * Panel size read from the driver in init; 128x64 selects the driver text path in the update
     * methods, any other size the bitmap path.
     */
    var lcdWidth = 0
    var lcdHeight = 0

    public var eventAmountUpdate: (Double) -> Unit = {}
    /**
     * Called on Enter with the current amount, only when it is above zero.
     */
    public var eventEnter: (Double) -> Unit = {}
    public var eventSetup: () -> Unit = {}

    /**
     * Returns at once if already initialized, so repeated calls do not start a second clock timer.
     * On failure (-1) sublcd is reset to null and the driver deinitialized, so isAvailable stays
     * false and a later call can try again. On success it reads the size, starts the clock, blocks
     * the calling thread for 500 ms and then draws a zero amount.
     */
    public fun init(){
        if(sublcd != null) return
        Log.d("APP","sublcd_init setup")
        sublcd = LcdJni.getSubLcd()
        val initResult = LcdJni.getSubLcd().sublcd_init()
        Log.d("APP","sublcd_init:" + initResult)
        if(initResult != -1) {
            lcdWidth = sublcd!!.sublcd_getwidth()
            lcdHeight = sublcd!!.sublcd_getheight()
            Log.d("APP","Lcd: width:" + lcdWidth + " height:" + lcdHeight)
            autoUpdateTime()
            Thread.sleep(500)
            updateAmount(0.0)
            Log.d("APP","sublcd init ok")
        }else{
            sublcd = null
            val res = LcdJni.getSubLcd().sublcd_deinit()
            Log.d("APP","sublcd_deinit:" + res)
        }
    }

    /**
     * First tick after 2 s, then every 60 s, on a non-daemon thread named dateTime; the Timer is
     * not stored, so nothing in this class cancels it.
     */
    public fun autoUpdateTime() {
        Timer("dateTime", false).scheduleAtFixedRate(2000, 60000) {
            updateDatetime();
        }
    }

    public fun isAvailable(): Boolean {
        return sublcd != null
    }

    /**
     * Runs on the timer thread. The 128x64 path draws a 128x16 text box at the origin and
     * refreshes; other sizes render a 40-pixel-tall band of white 20 px text at baseline 22 and
     * send it to 0,0.
     */
    private fun updateDatetime() {
        if(!isAvailable()) return
        if (lcdWidth == 128 && lcdHeight == 64) {
            val dateFormat = SimpleDateFormat("  MM/dd HH:mm");
            val datetime = dateFormat.format(Date())
            var res = sublcd!!.sublcd_drawText(datetime, 0, 0, 128, 16, 0)
            sublcd!!.sublcd_refreshScreen()
            Log.d("DEBUG", "text draw success:res:" + res)
        } else {
            val bitmap = Bitmap.createBitmap(lcdWidth, 40, Bitmap.Config.ARGB_8888);
            val canvas = Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            val dateFormat = SimpleDateFormat("  yyyy年MM月dd日                    HH:mm ");
            val datetime = dateFormat.format(Date())
            val textPaint = TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(20F);
            textPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
            // Set standard mode PorterDuff.Mode.SRC
            textPaint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC));
            canvas.drawText(datetime,
                0.toFloat(), 22.toFloat(), textPaint);
            displayImage(bitmap, 0, 0);
        }
    }

    /**
     * Builds a full-panel black bitmap with a centered prompt at baseline 22 and the cashier, shop
     * and merchant names at baselines 136, 160 and 184; an empty name leaves its row blank. It has
     * no 128x64 branch and is shown at x offset 40.
     */
    public fun updateShopInfo(cashier: Cashier) {
        if(!isAvailable()) return
        val bitmap = Bitmap.createBitmap(lcdWidth, lcdHeight, Bitmap.Config.ARGB_8888);
        val canvas = Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        val textPaint = TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(20F);
        textPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        // Set standard mode PorterDuff.Mode.SRC
        textPaint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC));
        // Centering: x = canvas width / 2 minus text width / 2, truncated to an int; with a canvas
        // 320 wide and text 100 wide, x = 160 - 50 = 110.
        canvas.drawText("请输入金额", (canvas.width / 2 - textPaint.measureText("请输入金额") / 2).toInt().toFloat(), 22.toFloat(), textPaint);
        if (cashier.cashierName.isNotEmpty()) {
            val cashierName = cashier.cashierName
            canvas.drawText(cashierName, (canvas.width / 2 - textPaint.measureText(cashierName) / 2).toInt().toFloat(), 136.toFloat(), textPaint);
        }
        if (cashier.shopName.isNotEmpty()) {
            val shopName = cashier.shopName
            canvas.drawText(shopName, (canvas.width / 2 - textPaint.measureText(shopName) / 2).toInt().toFloat(), 160.toFloat(), textPaint);
        }
        if (cashier.merchantName.isNotEmpty()) {
            val merchantName = cashier.merchantName
            canvas.drawText(merchantName, (canvas.width / 2 - textPaint.measureText(merchantName) / 2).toInt().toFloat(), 184.toFloat(), textPaint);
        }
        displayImage(bitmap, 40, 0);
    }

    /**
     * Formats with the China-locale currency format, e.g. 12.5 becomes ¥12.50. On the bitmap path
     * a fixed 320x60 strip of centered red 50 px text is sent at x offset 80, the same place
     * updateStringInfo draws, so each replaces the other.
     */
    public fun updateAmount(amount: Double) {
        if(!isAvailable()) return
        if(lcdWidth == 128 && lcdHeight == 64){
            val str = NumberFormat.getCurrencyInstance(Locale.CHINA).format(amount)
            var res = sublcd!!.sublcd_drawText(str, 0, 30, 128, 16, 1)
            sublcd!!.sublcd_refreshScreen()
            Log.d("DEBUG", "text updateAmount success:res:" + res)
        }else{
            val bitmap = Bitmap.createBitmap(320, 60, Bitmap.Config.ARGB_8888);
            val canvas = Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            val str = NumberFormat.getCurrencyInstance(Locale.CHINA).format(amount);
            var textPaint = TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(50F);
            textPaint.setARGB(0xFF, 0xFF, 0x00, 0x00);
            // Set standard mode PorterDuff.Mode.SRC
            textPaint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC));
            canvas.drawText(str, (canvas.width / 2 - textPaint.measureText(str) / 2).toInt().toFloat(), 40.toFloat(), textPaint);
            displayImage(bitmap, 80, 0);
        }
    }

    /**
     * Shows arbitrary text in the amount's place, drawn exactly as updateAmount draws its
     * formatted string.
     */
    public fun updateStringInfo(str: String) {
        if(!isAvailable()) return
        if(lcdWidth == 128 && lcdHeight == 64){
            sublcd!!.sublcd_drawText(str, 0, 30, 128, 16, 1)
            sublcd!!.sublcd_refreshScreen()
        }else{
            val bitmap = Bitmap.createBitmap(320, 60, Bitmap.Config.ARGB_8888);
            val canvas = Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            var textPaint = TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(50F);
            textPaint.setARGB(0xFF, 0xFF, 0x00, 0x00);
            // Set standard mode PorterDuff.Mode.SRC
            textPaint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC));
            canvas.drawText(str, (canvas.width / 2 - textPaint.measureText(str) / 2).toInt().toFloat(), 40.toFloat(), textPaint);
            displayImage(bitmap, 80, 0);
        }
    }

    /**
     * Resets the typed input without redrawing; the screen keeps the last amount until the next
     * updateAmount.
     */
    public fun cleanKeys(){
        keys.clear()
        amount = 0.0
    }

    /**
     * Each digit is appended and the whole list reparsed, so typing 1, 2, dot, 5 shows 1, 12, 12,
     * 12.5; digits are also spoken through TtsService. Keys not listed fall through with no
     * effect.
     */
    public fun keyEvent(event: KeyEvent) {
        if (lock) {
            return
        }
            Log.d("DEBUG", "keycode" + event.keyCode)
            when (event.keyCode) {
                KeyEvent.KEYCODE_NUMPAD_0 -> {
                    keys.add("0")
                    amount = keys.joinToString("").toDouble()
                    updateAmount(amount)
                    TtsService.speak("0")
                }
                KeyEvent.KEYCODE_NUMPAD_1 -> {
                    keys.add("1")
                    amount = keys.joinToString("").toDouble()
                    updateAmount(amount)
                    TtsService.speak("1")
                }
                KeyEvent.KEYCODE_NUMPAD_2 -> {
                    keys.add("2")
                    amount = keys.joinToString("").toDouble()
                    updateAmount(amount)
                    TtsService.speak("2")
                }
                KeyEvent.KEYCODE_NUMPAD_3 -> {
                    keys.add("3")
                    amount = keys.joinToString("").toDouble()
                    updateAmount(amount)
                    TtsService.speak("3")
                }
                KeyEvent.KEYCODE_NUMPAD_4 -> {
                    keys.add("4")
                    amount = keys.joinToString("").toDouble()
                    updateAmount(amount)
                    TtsService.speak("4")
                }
                KeyEvent.KEYCODE_NUMPAD_5 -> {
                    keys.add("5")
                    amount = keys.joinToString("").toDouble()
                    updateAmount(amount)
                    TtsService.speak("5")
                }
                KeyEvent.KEYCODE_NUMPAD_6 -> {
                    keys.add("6")
                    amount = keys.joinToString("").toDouble()
                    updateAmount(amount)
                    TtsService.speak("6")
                }
                KeyEvent.KEYCODE_NUMPAD_7 -> {
                    keys.add("7")
                    amount = keys.joinToString("").toDouble()
                    updateAmount(amount)
                    TtsService.speak("7")
                }
                KeyEvent.KEYCODE_NUMPAD_8 -> {
                    keys.add("8")
                    amount = keys.joinToString("").toDouble()
                    updateAmount(amount)
                    TtsService.speak("8")
                }
                KeyEvent.KEYCODE_NUMPAD_9 -> {
                    keys.add("9")
                    amount = keys.joinToString("").toDouble()
                    updateAmount(amount)
                    TtsService.speak("9")
                }
                // Clears all typed input at once rather than removing the last character, then
                // redraws zero.
                KeyEvent.KEYCODE_DEL -> {
                    // del 事件
                    keys.clear()
                    amount = 0.0
                    updateAmount(amount)
                    TtsService.speak("清除")
                }
                KeyEvent.KEYCODE_ENTER -> {
                    // 确认
                    if(amount > 0){
                        eventEnter(amount)
                    }
                }
                KeyEvent.KEYCODE_F1 -> {
                    // 设置
                    eventSetup()
                }
                KeyEvent.KEYCODE_F2, KeyEvent.KEYCODE_F3 ->
                // ignore
                    Unit
                KeyEvent.KEYCODE_NUMPAD_DOT -> {
                    // key 点
                    if (keys.size == 0) {
                        keys.add("0")
                        keys.add(".")
                    } else {
                        val dotIndex: Int = keys.indexOf(".")
                        if (dotIndex == -1) {
                            keys.add(".")
                        }
                    }
                    amount = keys.joinToString("").toDouble()
                    updateAmount(amount)
                    TtsService.speak("点")
                }
                // Clears the same way as Del, differing only in the spoken word.
                KeyEvent.KEYCODE_BACK -> {
                    // back 事件
                    keys.clear()
                    amount = 0.0
                    updateAmount(amount)
                    TtsService.speak("取消")
                }
            }

    }

    /**
     * Rotates the bitmap by -90 degrees, so a w×h image becomes h×w, reads its pixels into an ARGB
     * int array with a row stride equal to the original height, and draws them at x,y with width
     * and height swapped; e.g. the 320x60 amount strip is sent as 60 wide and 320 tall. It fetches
     * the driver directly rather than using the sublcd field.
     */
    private fun displayImage(bmp: Bitmap, x:Int, y:Int) {
        val sublcd: LcdJni = LcdJni.getSubLcd()
        val matrix = Matrix()
        matrix.setRotate(-90f)
        val resizeBmp: Bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
        val bitmapArr = IntArray(resizeBmp.width * resizeBmp.height)
        resizeBmp.getPixels(bitmapArr, 0, bmp.height, 0, 0, bmp.height, bmp.width)
        sublcd.sublcd_drawImage(bitmapArr, x, y, bmp.height, bmp.width)
        Log.d(
            "APP",
            "bmp x:" + x + " y:" + y + " width: " + bmp.width + " height: " + bmp.height
        )
    }

    companion object {
        /**
         * Lazily created shared instance; the lazy delegate's default synchronized mode gives
         * concurrent first accesses the same object.
         */
        val instance: SzgoodchipLcd by lazy {
            SzgoodchipLcd()
        }
    }
}
