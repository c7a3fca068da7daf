/*
 * Starts MainActivity with various serials and server URLs and checks what LoginDialog shows, what
 * is spoken, and which system settings screens are launched. start and login come from
 * TerminalTest. start(sn, url) points the app at a closed port or a path the server does not
 * serve, to force a network error or an HTTP error. Dialogs are found by tag, so these tests
 * expect LoginDialog to stay attached while a refusal or error is shown.
 */
package com.melledor.biz.smart.pay

import android.content.DialogInterface
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.melledor.biz.library.ServiceInstance
import com.melledor.biz.smart.fragment.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Start and device login (J1, J2), voice (J13) and the back key (J14). */
class LoginTest : TerminalTest() {
    private fun dialog(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentByTag("LoginDialog") as DialogFragment

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun registeredDeviceLogsInAndShowsHome() {
        val activity = start("BVAL2000001").get()
        // Login counts as done when LoginDialog is removed, not when the token is set.
        waitFor("login") { activity.supportFragmentManager.findFragmentByTag("LoginDialog") == null }
        assertTrue(ServiceInstance.instance.token.isNotEmpty())
        assertEquals(2, ServiceInstance.instance.deviceParams!!.keyboard)
        val home = activity.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        assertTrue(home.isVisible)
        // The cashier arrives asynchronously after login, so it is waited for rather than
        // asserted.
        waitFor("cashier") { ServiceInstance.instance.cashier?.shopName == "东门便利店" }
        // scanner 1: the HID scanner's accessibility service is off, so its settings are offered
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.amservice_no_open), shadowOf(alert).message.toString())
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // generateSequence stops at the first null, so this collects every intent started so far
        // and does not depend on their order.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.action }.toList()
        assertTrue(started.contains(Settings.ACTION_ACCESSIBILITY_SETTINGS))
    }

    @Test
    fun unknownDeviceIsRefusedWithTitleMessageAndQrCode() {
        val activity = start("XXXX9999999").get()
        val view = dialog(activity).requireView()
        waitFor("refusal") { spoken().contains("授权失败") }
        assertEquals("设备未授权", text(view, R.id.tvTitle))
        assertTrue(text(view, R.id.tvMessage).contains("XXXX9999999"))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.ivQrcode)!!.visibility)
        assertEquals("", ServiceInstance.instance.token)

        // Baseline of auth requests already sent, because the first attempts are logged before
        // this point. The retry button and a QR-code click must each add exactly one more.
        val auths = server.log.count { it.startsWith("auth sn=XXXX9999999") }
        view.findViewById<View>(R.id.btnRest)!!.performClick()
        // The title changes to the in-progress text as soon as the button is clicked, before the
        // request returns.
        assertEquals("正在授权", text(view, R.id.tvTitle))
        waitFor("second auth") { server.log.count { it.startsWith("auth sn=XXXX9999999") } == auths + 1 }
        view.findViewById<View>(R.id.ivQrcode)!!.performClick()
        waitFor("third auth") { server.log.count { it.startsWith("auth sn=XXXX9999999") } == auths + 2 }

        view.findViewById<View>(R.id.btnWifi)!!.performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun stoppedServerShowsNetworkError() {
        // Nothing listens on port 1 of localhost, so the connection is refused and the dialog
        // shows the network-error text.
        val activity = start("BVAL2000001", "http://127.0.0.1:1/").get()
        val view = dialog(activity).requireView()
        waitFor("network error") { text(view, R.id.tvMessage) == "网络错误" }
        assertEquals("授权失败", text(view, R.id.tvTitle))
    }

    @Test
    fun httpErrorShowsTheServersAnswer() {
        // The server does not serve this path, so the HTTP error body reaches the dialog's message
        // and the dialog stays showing.
        val activity = start("BVAL2000001", server.baseUrl + "missing/").get()
        val view = dialog(activity).requireView()
        waitFor("http error") { text(view, R.id.tvTitle) == "授权失败" }
        assertTrue(text(view, R.id.tvMessage).isNotEmpty())
        assertTrue(dialog(activity).dialog!!.isShowing)
    }

    @Test
    fun backKeyAsksToLeave() {
        val activity = login("BVAL2000001")
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // Idling runs the posted work so the confirm dialog exists before it is fetched.
        idle()
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull(alert)
        assertEquals(activity.getString(R.string.confirm_logout), shadowOf(alert).message.toString())
        assertNotNull(alert.getButton(DialogInterface.BUTTON_POSITIVE))
    }
}
