package com.melledor.biz.smart.pay

import android.app.Application
import android.os.Looper
import com.melledor.biz.library.ServiceInstance
import com.melledor.biz.library.device.DeviceUtil
import com.melledor.biz.library.device.SerialScaner
import com.melledor.biz.library.device.SzgoodchipLcd
import com.melledor.biz.library.keyboard.PayKeyboard
import com.melledor.biz.library.printer.PrinterService
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.backend.BackendServer
import java.io.File

/**
 * Starts the terminal as the README's start does: the backend stand-in, the device serial and
 * the server setting, then MainActivity. The library's singletons outlive a test under
 * Robolectric, so each start first puts them back as a new process would have them.
 */
@RunWith(RobolectricTestRunner::class)
abstract class TerminalTest {
    companion object {
        val server: BackendServer by lazy { BackendServer(File("stubs/backend/data.json")).start() }
    }

    val app: Application get() = RuntimeEnvironment.getApplication()
    private val started = ArrayList<ActivityController<MainActivity>>()

    /** Ends each activity a test started, as leaving the app would; its minute timer stops with it. */
    @After
    fun destroyStarted() = started.forEach { runCatching { it.destroy() } }

    fun start(sn: String, serverUrl: String = server.baseUrl, before: () -> Unit = {}): ActivityController<MainActivity> {
        resetTerminal()
        before()
        ShadowBuild.setSerial(sn)
        ServiceInstance.instance.init(app, serverUrl)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }
    }

    /** Starts and waits until the login dialog has closed. */
    fun login(sn: String): MainActivity {
        val activity = start(sn).get()
        waitFor("login") { activity.supportFragmentManager.findFragmentByTag("LoginDialog") == null }
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(what: String, timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    fun spoken(): List<String> =
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList } ?: emptyList()

    private fun resetTerminal() {
        ServiceInstance.instance.apply {
            token = ""
            deviceParams = null
            authInfo = null
            authInfoExpireTime = 0
            cashier = null
            location = null
            viewModel = null
        }
        // close() throws for an earlier test's context (its receivers are gone) before forgetting it.
        runCatching { PosPlugService.instance.close() }
        PayKeyboard.instance.close()
        PayKeyboard.instance.lock = false
        SerialScaner.instance.close()
        PrinterService.instance.close()
        SzgoodchipLcd.instance.sublcd = null
        SzgoodchipLcd.instance.lock = false
        SzgoodchipLcd.instance.cleanKeys()
        DeviceUtil.instance.apply {
            keyboardType = 1
            scannerType = DeviceUtil.DEVICE_TYPE_USB
            scannerSerialPath = ""
            printerType = DeviceUtil.DEVICE_TYPE_USB
            keyboardMode = DeviceUtil.KEYBOARD_MODE_DEFAULT
            subLcd = DeviceUtil.SUB_LCD_NONE
        }
    }
}
