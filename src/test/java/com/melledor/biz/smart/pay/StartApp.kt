/*
 * Runs the app for a person to watch instead of asserting. startServer starts the backend from
 * stubs/backend/data.json unless -Dserver already names one. HostApplication sets the serial and
 * server URL before the real application starts. start then polls the screen for a set number of
 * seconds and prints every change. Order matters: the @BeforeClass method sets the server property
 * before HostApplication.onCreate reads it.
 */
package com.melledor.biz.smart.pay

import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.backend.BackendServer
import java.io.File

/**
 * The README's start: runs the backend stand-in and the app under Robolectric. The host's part
 * only: the device serial (-Dsn), the server setting, and idling the main looper; it prints what
 * the screen shows and what is spoken.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = StartApp.HostApplication::class)
class StartApp {
    class HostApplication : SmartPayApplication() {
        override fun onCreate() {
            ShadowBuild.setSerial(System.getProperty("sn", "BVAL2000001"))
            // commit writes synchronously, so the URL is stored before super.onCreate reads the
            // settings.
            getSharedPreferences("smartpay_config", Context.MODE_PRIVATE).edit()
                .putString("server_url", System.getProperty("server")).commit()
            super.onCreate()
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // A given -Dserver is used as it is, and no local backend is started.
            if (System.getProperty("server") == null) {
                val server = BackendServer(File("stubs/backend/data.json")).start()
                server.onLog = { println("[backend] $it") }
                System.setProperty("server", server.baseUrl)
            }
        }
    }

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var shown = ""
        var spokenCount = 0
        // Run time comes from -Dseconds and defaults to 5.
        val end = System.currentTimeMillis() + (System.getProperty("seconds", "5").toLong() * 1000)
        while (System.currentTimeMillis() < end) {
            val dialog = activity.supportFragmentManager.findFragmentByTag("LoginDialog") as DialogFragment?
            val screen = if (dialog?.dialog?.isShowing == true) {
                val view = dialog.requireView()
                "login dialog: " + view.findViewById<TextView>(R.id.tvTitle)?.text + " / " + view.findViewById<TextView>(R.id.tvMessage)?.text
            } else {
                "home screen: total " + activity.findViewById<TextView>(R.id.tvTotal)?.text
            }
            // Prints only when the description changes, not on every poll.
            if (screen != shown) println("[screen] $screen").also { shown = screen }
            val spoken = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList } ?: emptyList()
            // Prints only entries beyond those already printed, counted by spokenCount.
            spoken.drop(spokenCount).forEach { println("[spoken] $it") }
            spokenCount = spoken.size
            // The real sleep lets background threads progress; idle then runs the main-looper work
            // they posted.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
