/*
 * Checks face payment from start to end against the backend server that TerminalTest provides.
 * Each test logs a device in by serial and waits for the app's asynchronous face-pay authorisation
 * request. It then starts a payment through the view model, the face button or PayKeyboard, and
 * has the WxPayFace instance present a face or cancel. Results are read from three places: the
 * server log lines, the view model's pay-state LiveData, and what WxPayFace recorded. The timer
 * tests pre-set ServiceInstance fields before a new activity is created, because ServiceInstance
 * is a singleton that every activity in the test shares.
 */
package com.melledor.biz.smart.pay

import android.view.View
import com.melledor.biz.library.ServiceInstance
import com.melledor.biz.library.WxfacepayAuthInfo
import com.melledor.biz.library.keyboard.PayKeyboard
import com.melledor.biz.smart.fragment.PaySuccessFragment
import com.tencent.wxpayface.WxPayFace
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.MessageDigest

/** WeChat face pay (J8): authorisation at login, renewal by the minute timer, payment by face. */
class FacePayTest : TerminalTest() {
    private val si = ServiceInstance.instance
    /**
     * A getter, so each access reads the view model of whichever activity is current after a
     * restart; the !! fails if no activity has set one.
     */
    private val vm get() = si.viewModel!!
    private val face = WxPayFace.getInstance()

    /**
     * Waits for authInfo because the authorisation request finishes after login returns. The
     * default serial is the one whose auth line the first test looks for in the server log.
     */
    private fun ready(sn: String = "BVAL2000002"): MainActivity = login(sn).also { waitFor("auth") { si.authInfo != null } }

    /**
     * The state is asserted right after the click, so the click must switch the pay state to 5
     * synchronously.
     */
    private fun faceButton(a: MainActivity, total: Double) {
        vm.startPay(total)
        a.findViewById<View>(R.id.btnFacePay)!!.performClick()
        assertEquals(5, vm.currentPayState.value)
    }

    @Test
    fun facePaymentAfterLoginAuthPaysAndPrints() {
        PaymentTest.attachPrinter(app)
        val a = ready()
        assertEquals(1, spoken().count { it == "设备准备就绪" })
        val auth = server.log.last { it.startsWith("wechat/facepay/auth device_sn=BVAL2000002 ") }
        assertTrue(auth.contains("authinfo=${si.authInfo!!.authinfo} "))
        // The stored expiry must fall 6590 to 6600 seconds after now, which leaves up to ten
        // seconds for the time between the auth response and this check.
        assertTrue(si.authInfoExpireTime - System.currentTimeMillis() in 6590_000L..6600_000L)

        faceButton(a, 12.34)
        face.presentFace("oFaceUser0001")
        waitFor("paid") { vm.currentPayState.value == 3 }
        val pay = server.log.last { it.startsWith("pay wechat/facepay ") }
        val sn = pay.substringAfter("sn=").substringBefore(' ')
        assertTrue(pay, pay.contains(" total=12.34 openid=oFaceUser0001 "))
        // The expected face_code is the first 32 hex characters (16 bytes) of SHA-256 over
        // "openid|sn". Each byte is formatted as two lowercase digits, so a byte of -1 becomes
        // "ff".
        val code = MessageDigest.getInstance("SHA-256").digest("oFaceUser0001|$sn".toByteArray())
            .joinToString("") { "%02x".format(it) }.take(32)
        // Rebuilds the line's tail from its own id, so this checks that face_code comes directly
        // before " ok id=" and ends the line there.
        assertTrue(pay.endsWith("face_code=$code ok id=" + pay.substringAfter(" id=")))
        assertEquals(sn, face.reportedOrders.last()["out_trade_no"])
        assertEquals("SUCCESS", face.payResults.last()["payresult"])
        assertTrue(a.supportFragmentManager.fragments.single { it is PaySuccessFragment }.isVisible)
        assertTrue(PaymentTest.receipt().contains(sn))
    }

    @Test
    fun jgEnterRefusedAndCancelledFacePayments() {
        val a = ready("JGAJ2000001")
        // onPayForFace on this serial goes straight to state 5, with no faceButton click.
        PayKeyboard.instance.onPayForFace(2.0)
        assertEquals(5, vm.currentPayState.value)
        face.presentFace("oDeclinedFaceUser0001")
        waitFor("refused") { vm.currentPayState.value == 4 }
        assertEquals("该用户刷脸支付已被限制", vm.currentPayMessage.value)
        assertEquals("ERROR", face.payResults.last()["payresult"])

        // observeForever records every transition, so the short-lived 6 before the reset to 0 is
        // caught; polling value alone could miss it. The observer is never removed.
        val states = ArrayList<Int>()
        vm.currentPayState.observeForever { states += it }
        faceButton(a, 2.0)
        face.customerCancels()
        waitFor("cancel") { states.takeLast(2) == listOf(6, 0) }
        assertTrue(spoken().contains("取消支付"))
    }

    @Test
    fun timerRenewsExpiredAuthAndRefusedAuthIsSpoken() {
        login("BVAL2000001")
        val token = si.token
        // An expiry time of 1 ms since the epoch is long past, so the app sees this auth as
        // expired as soon as the timer checks it.
        val stale = WxfacepayAuthInfo("stale", 7200, "", "", "", "", "")
        // The setup block runs before the activity starts and restores token, stale auth and
        // expiry. init=true initialises the face SDK so renewal can succeed. init=false releases
        // it, and that path is expected to end in the spoken auth-failure prompt.
        val restart = { init: Boolean ->
            start("BVAL2000001") {
                si.token = token; si.authInfo = stale; si.authInfoExpireTime = 1
                if (init) face.initWxpayface(app, emptyMap(), null) else face.releaseWxpayface(app)
            }
        }
        restart(true)
        // The longer timeout is needed because renewal waits for the timer rather than for login.
        waitFor("renewal", 10000) { si.authInfo != stale }
        assertTrue(server.log.any { it.startsWith("wechat/facepay/auth device_sn=BVAL2000001 ") })
        assertTrue(si.authInfoExpireTime > System.currentTimeMillis() + 6500_000L)
        // A renewal must not speak the ready prompt again; only an authorisation at login speaks
        // it.
        assertFalse(spoken().contains("设备准备就绪"))

        restart(false)
        waitFor("auth refused", 10000) { spoken().contains("刷脸支付授权失败") }
    }

    @Test
    fun timerAuthorisesWhenTheFirstRequestFailedAndStopsWithItsScreen() {
        ready()
        val token = si.token
        val params = si.deviceParams
        // Logged in with face pay on, but no authorisation, as a failed first request leaves it.
        val c = start("BVAL2000002") { si.token = token; si.deviceParams = params; face.initWxpayface(app, emptyMap(), null) }
        waitFor("auth", 10000) { si.authInfo != null }

        // Counts live threads named "dateTime". Destroying the activity must end exactly one of
        // them, which shows the timer belongs to that activity.
        val timers = { Thread.getAllStackTraces().keys.count { it.name == "dateTime" } }
        val running = timers()
        c.destroy()
        waitFor("timer stopped") { timers() == running - 1 }
    }
}
