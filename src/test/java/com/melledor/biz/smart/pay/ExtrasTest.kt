/*
 * Robolectric tests that run the whole terminal against the test server provided by TerminalTest.
 * They cover ad turning and reporting, recovery from a failed ad request, the setup dialog's copy
 * count, each push command, and the location report. Requests are checked by reading server.log,
 * counting only entries after a mark taken at the start. Time is moved by idling the main looper.
 */
package com.melledor.biz.smart.pay

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.bigkoo.convenientbanner.ConvenientBanner
import com.melledor.biz.library.Const
import com.melledor.biz.library.ServiceInstance
import com.melledor.biz.library.keyboard.PayKeyboard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** Ads (J4), setup dialog (J9), remote commands (J10) and the location report (J11). */
class ExtrasTest : TerminalTest() {
    /**
     * Looks up the setup dialog by its tag. The result is null when it was never shown.
     */
    private fun setup(a: MainActivity) = a.supportFragmentManager.findFragmentByTag("setupDialog") as DialogFragment?
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id)!!.text.toString()
    /**
     * Matches one ad report line for shop 1, cashier 2, merchant 1 and the test SN, and captures
     * the ad id.
     */
    private val report = Regex("ad/report id=(\\d+) shop_id=1 cashier_id=2 merchant_id=1 device_sn=BVAL2000001")
    /**
     * Returns the ad ids reported since mark, in log order, e.g. lines for ads 2 then 1 give [2,
     * 1].
     */
    private fun reports(mark: Int) = server.log.drop(mark).mapNotNull { report.matchEntire(it)?.groupValues?.get(1)?.toInt() }
    /**
     * Moves main-looper time on by 15 seconds. The tests rely on this to turn the banner one page.
     */
    private fun turn() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
    private fun pay(a: MainActivity) {
        // Starts a pay of 8.8 and answers it with a code sent through the same broadcast the
        // scanner service sends.
        a.viewModel.startPay(8.8)
        LocalBroadcastManager.getInstance(a).sendBroadcast(Intent(Const.ACTION_SCAN_BARCODE).putExtra("barcode", "134612345678901234"))
    }

    @Test
    fun adsTurnAndAreReported() {
        val mark = server.log.size
        val a = login("BVAL2000001")
        waitFor("ads and cashier") { a.viewModel.adData.value != null && ServiceInstance.instance.cashier != null }
        val banner = a.findViewById<ConvenientBanner<String>>(R.id.convenientBanner)!!
        // Two ads load: the pager holds two pages and the banner's second child has two children.
        assertEquals(2, (banner.getChildAt(0) as RecyclerView).adapter!!.itemCount)
        assertEquals(2, (banner.getChildAt(1) as ViewGroup).childCount)
        turn()
        // Turning reports the ad now shown. The ad shown at load is not reported.
        waitFor("second ad reported") { reports(mark) == listOf(2) }
        turn()
        // The second turn wraps back to ad 1.
        waitFor("first ad reported on wrapping") { reports(mark) == listOf(2, 1) }

        pay(a)
        // Paying reports ad 3.
        waitFor("payed ad reported") { reports(mark) == listOf(2, 1, 3) }
    }

    @Test
    fun failedAdRequestLeavesTurningAndSuccessScreenWorking() {
        val mark = server.log.size
        val a = login("BVAL2000001")
        waitFor("ads") { a.viewModel.adData.value != null }
        // Re-init points the Api at a path that fails, so reloading the ads clears them.
        ServiceInstance.instance.init(app, server.baseUrl + "missing/")
        a.viewModel.updateAd(0)
        waitFor("ads cleared") { a.viewModel.adData.value == null }
        turn()
        // The working address is restored. The pay must still reach state 3, and no ad may be
        // reported at any point.
        ServiceInstance.instance.init(app, server.baseUrl)
        pay(a)
        waitFor("paid") { a.viewModel.currentPayState.value == 3 }
        idle()
        assertEquals(emptyList<Int>(), reports(mark))
    }

    @Test
    fun setupDialogKeepsTheCount() {
        val a = login("BVAL2000001")
        PayKeyboard.instance.onSetup()
        idle()
        val view = setup(a)!!.requireView()
        assertEquals("1.0.0", text(view, R.id.tvVer))
        assertEquals("1", text(view, R.id.tvPrintPosNumber))
        view.findViewById<View>(R.id.lvPrintPosNumber)!!.performClick()
        // Item index 2 is the third choice, giving 3 copies.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        idle()
        assertEquals("3", text(view, R.id.tvPrintPosNumber))
        view.findViewById<View>(R.id.lvVer)!!.performClick()
        view.findViewById<View>(R.id.ibClose)!!.performClick()
        idle()
        assertFalse(setup(a)?.isVisible ?: false)
        // onSetup toggles the dialog: it shows a hidden one and hides a shown one.
        PayKeyboard.instance.onSetup()
        idle()
        assertTrue(setup(a)!!.isVisible)
        PayKeyboard.instance.onSetup()
        idle()
        assertFalse(setup(a)?.isVisible ?: false)

        // A new activity reads the count back, so the choice outlives the activity.
        val again = start("BVAL2000001").get()
        assertEquals(3, again.viewModel.currentPrintPosNumber.value)
    }

    @Test
    fun pushMessagesDriveTheTerminal() {
        val controller = start("BVAL2000001")
        val a = controller.get()
        waitFor("login") { a.supportFragmentManager.findFragmentByTag("LoginDialog") == null }
        val push = PushServiceFactory.getCloudPushService()
        // A pay start must set state 1 and a total of 8.8.
        push.deliver(Const.PUSH_PAY_START, "8.8")
        idle()
        assertEquals(1, a.viewModel.currentPayState.value)
        assertEquals(8.8, a.viewModel.currentPayTotal.value!!, 0.0)
        push.deliver(Const.PUSH_OPEN_SETUP, "")
        idle()
        assertTrue(setup(a)!!.dialog!!.isShowing)
        push.deliver(Const.PUSH_PAY_CANCEL, "")
        idle()
        // Cancel must return the state to 0.
        assertEquals(0, a.viewModel.currentPayState.value)
        waitFor("first ads") { a.viewModel.adData.value != null }
        val first = a.viewModel.adData.value
        push.deliver(Const.PUSH_UPDATE_AD, "")
        // The reload must give a new adData object, compared by identity.
        waitFor("ads reloaded") { a.viewModel.adData.value !== first }
        val pager = a.findViewById<ConvenientBanner<String>>(R.id.convenientBanner)!!.getChildAt(0) as RecyclerView
        assertEquals(2, pager.adapter!!.itemCount)
        // The upgrade command only has to run without error.
        push.deliver(Const.PUSH_UPGRADE, "")
        idle()
        controller.pause().stop().destroy()
        // Once the activity is destroyed, the test expects deliver to report false.
        assertFalse(push.deliver(Const.PUSH_PAY_START, "1"))
    }

    @Test
    fun locationIsReported() {
        // These permissions are granted so the location request can start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        login("BVAL2000001")
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 30.25; longitude = 120.15; time = System.currentTimeMillis()
        })
        // The report must reach the server as a device update keyed by SN, with the simulated
        // coordinates.
        waitFor("device update") { server.log.any { it.startsWith("device/BVAL2000001 update latitude=30.25 longitude=120.15") } }
    }
}
