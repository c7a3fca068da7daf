/*
 * Runs the single full-screen screen of a payment terminal: it swaps between a home fragment and a
 * payment-success fragment, connects the keyboard, sub-LCD, scanners, printer and face pay to a
 * shared CommonViewModel, and reacts to that model's pay state. Startup goes from onCreate to
 * init. init shows the home screen, registers the observers and the barcode receiver, and shows a
 * login dialog when no token is stored; that dialog's success callback runs initDevice. The pay,
 * cancel and LCD callbacks are posted to the UI thread before they call the view model. Barcodes
 * that arrive as the local scan broadcast, including serial scanner results, are accepted only in
 * the scanning state, and their first two characters choose the payment channel. onDestroy
 * unregisters the receiver and releases the push, plug, keyboard and face-pay services.
 */
package com.melledor.biz.smart.pay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.afollestad.assent.Permission
import com.afollestad.assent.askForPermissions
import com.afollestad.assent.rationale.createSnackBarRationale
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.melledor.biz.library.Cashier
import com.melledor.biz.library.Const
import com.melledor.biz.library.ConstDeviceParams
import com.melledor.biz.library.ServiceInstance
import com.melledor.biz.library.TtsService
import com.melledor.biz.library.device.DeviceUtil
import com.melledor.biz.library.device.SerialScaner
import com.melledor.biz.library.device.SzgoodchipLcd
import com.melledor.biz.library.keyboard.PayKeyboard
import com.melledor.biz.library.printer.PrinterService
import com.melledor.biz.smart.dialog.LoginDialog
import com.melledor.biz.smart.dialog.SetupDialog
import com.melledor.biz.smart.fragment.HomeFragment
import com.melledor.biz.smart.fragment.PaySuccessFragment
import com.melledor.biz.smart.viewmodel.CommonViewModel
import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationListener
import com.tencent.map.geolocation.TencentLocationManager
import com.tencent.map.geolocation.TencentLocationRequest
import com.tencent.wxpayface.IWxPayfaceCallback
import com.tencent.wxpayface.WxPayFace

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

import org.jetbrains.anko.alert
import org.jetbrains.anko.noButton
import org.jetbrains.anko.yesButton

class MainActivity : AppCompatActivity() {
    /**
     * The two fragments are created once per activity instance and reused by showFragment, which
     * hides and shows them instead of replacing them, so each keeps its state between payments.
     */
    private val homeFragment = HomeFragment()
    private val paySuccessFragment = PaySuccessFragment()
    /**
     * A single dialog instance lets openSetup toggle it by checking isVisible.
     */
    private val setupDialog = SetupDialog()
    /**
     * Assigned in onCreate before init runs, because init and every observer use it.
     */
    lateinit var viewModel: CommonViewModel

    /**
     * Guards init against a second call on the same instance; it is set before init runs.
     */
    protected var initStart = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        supportActionBar?.hide()
        Log.d("TIME", "APP启动---MainActivity onCreate---------" + System.currentTimeMillis())
        // Hiding the navigation bar along with the status bar, on top of FLAG_FULLSCREEN, keeps
        // the terminal UI edge to edge.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        setContentView(R.layout.activity_main)
        viewModel = ViewModelProvider(this).get(CommonViewModel::class.java)
        // Publishing the view model on the shared ServiceInstance lets code outside this activity
        // read and post the same LiveData.
        ServiceInstance.instance.viewModel = viewModel
        viewModel.ver.value = ServiceInstance.instance.verName
        if (!initStart) {
            initStart = true
            init()
        }
    }

    fun init() {
        val prefs = getSharedPreferences("smartpay_config", Context.MODE_PRIVATE)
        // A stored print position number is restored into the view model; when none is saved, it
        // starts at 1.
        viewModel.currentPrintPosNumber.value = prefs?.getInt("print_pos_number", 1)!!
        showHome()

        // An empty token opens the login dialog. Because initDevice is private and only this
        // callback calls it, devices are set up only after a successful login.
        if(ServiceInstance.instance.token.length ==0){
            val loginDialog=LoginDialog()
            loginDialog.callbackSuccess = (fun (){
                initDevice()
            })
            val transaction=supportFragmentManager.beginTransaction()
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            loginDialog.show(transaction,"LoginDialog")
        }


        viewModel.currentPayState.observe(this, Observer<Int> { t ->
            when (t) {
                // Success shows the success screen and starts its timer. Fail re-enables the
                // keyboard with a failed result, face pay disables it, and cancel cancels on the
                // keyboard and falls back to none.
                Const.PAY_STATE_SUCCESS -> {
                    PayKeyboard.instance.disable = false
                    PayKeyboard.instance.payState(true)
                    showFragment(paySuccessFragment)
                    paySuccessFragment.startTimer()
                }
                Const.PAY_STATE_CANCEL -> {
                    PayKeyboard.instance.disable = false
                    PayKeyboard.instance.payCancel()
                    SerialScaner.instance.close()
                    // Posting none makes this observer run again and take the else branch, which
                    // closes the scanner and re-enables the keyboard.
                    viewModel.currentPayState.postValue(Const.PAY_STATE_NONE)
                }
                Const.PAY_STATE_FAIL -> {
                    PayKeyboard.instance.disable = false
                    PayKeyboard.instance.payState(false)
                    SerialScaner.instance.close()
                }

                Const.PAY_STATE_SCANING -> {
                    PayKeyboard.instance.disable = false
                    if (DeviceUtil.instance.scannerType == DeviceUtil.DEVICE_TYPE_SERIAL) SerialScaner.instance.open()
                }
                Const.PAY_STATE_WXFACE -> {
                    PayKeyboard.instance.disable = true
                    SerialScaner.instance.close()
                }
                else -> {
                    SerialScaner.instance.close()
                    PayKeyboard.instance.disable = false
                }
            }
        })

        // Every new value of times starts a fresh location request.
        viewModel.times.observe(this, Observer<Int> { t ->
            startLocation()
        })

        // Wrapped in runOnUiThread so that code on any thread can open the setup dialog safely.
        viewModel.eventOpenSetup = {
            runOnUiThread {
                openSetup()
            }
        }
        //注册扫码广播接收者
        val filter = IntentFilter()
        filter.addAction(Const.ACTION_SCAN_BARCODE)
        // The receiver is unregistered in onDestroy. It must be registered before the scanner
        // callback below can deliver anything.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)
        PosPlugService.instance.init(this)
        // Serial scanner results are not handled directly. They are re-sent as the same local
        // broadcast, so they pass the receiver's scanning-state check like any other scan.
        SerialScaner.instance.onResult = { code ->
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(Const.ACTION_SCAN_BARCODE).putExtra("barcode", code))
        }
    }

    private fun initDevice() {
        val deviceParams = ServiceInstance.instance.deviceParams!!

        // The keyboard is opened only when the device parameters give a keyboard value of 2.
        if (deviceParams.keyboard == 2) {
            Log.d("APP", "打开键盘")
            openKeyboard()
        }
        if (deviceParams.printer == ConstDeviceParams.DEVICE_TYPE_SERIAL) {
            Log.d("DEBUG", "打开打印机")
        }
        if (deviceParams.printer == ConstDeviceParams.DEVICE_TYPE_USB) {
            Log.d("DEBUG", "连接打印机-usb")
            // Each attached USB device is matched by the string "vendorId-productId" in decimal,
            // for example vendor 1155 and product 22336 give "1155-22336". A device is opened as
            // the printer when printerUsbId contains that string.
            val manager:UsbManager = getSystemService(Context.USB_SERVICE) as UsbManager
            PrinterService.instance.init(this)
            val list = manager.deviceList
            for (item in list) {
                Log.d("DEBUG",item.value.vendorId.toString()+"-"+item.value.productId.toString())

                val usbId=item.value.vendorId.toString()+"-"+item.value.productId.toString()
                if(ServiceInstance.instance.deviceParams!!.printerUsbId.contains(usbId)){
                    PrinterService.instance.openUsbDevice(item.value)
                }
            }

        }
        if (deviceParams.scanner == ConstDeviceParams.DEVICE_TYPE_USB) {
            val service =
                    getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
            Log.d("APP", "ACCESSIBILITY_SERVICE:" + service.isEnabled)
               // A USB scanner here depends on an accessibility service being on; when it is off,
               // the user is offered a jump to the accessibility settings.
               if (!service.isEnabled) {
                    alert(R.string.amservice_no_open, R.string.notice) {
                        yesButton {
                            val i = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                            startActivity(i)
                        }
                        noButton { }
                    }.show()
               }
        }
        if (deviceParams.facepay == ConstDeviceParams.FACEPAY_WXPAY) {

            viewModel.initWechatFacepayAuthInfo(this)
        }

        // The serial path must be set here, before any scanning state makes the pay-state observer
        // call SerialScaner.open.
        if (DeviceUtil.instance.scannerSerialPath.isNotEmpty()) SerialScaner.instance.setPath(DeviceUtil.instance.scannerSerialPath)
        // openSubLcd registers a cashier observer, so it runs before getCashier loads the cashier
        // it will show.
        if (DeviceUtil.instance.subLcd == DeviceUtil.SUB_LCD_GOODCHIP) openSubLcd()
        viewModel.getCashier()
        //查询广告图
        viewModel.updateAd(0)
        startLocation()
    }

    /**
     * All callbacks are set before PayKeyboard.init at the end, so none is missing when the
     * keyboard starts reporting events.
     */
    fun openKeyboard() {
        PayKeyboard.instance.mode = DeviceUtil.instance.keyboardMode
        PayKeyboard.instance.onException = { throwable ->
            throwable.printStackTrace()
            Log.d("KEY", "键盘异常" + throwable.message)
        }

        // Once the keyboard is connected, a notice is spoken. Then runBlocking pauses 500 ms,
        // holding up the calling thread, and sends updateSign(0x04, 0x00).
        PayKeyboard.instance.onAvailable = {
            TtsService.speak("键盘已连接")
            runBlocking {
                delay(500)
                PayKeyboard.instance.updateSign(0x04, 0x00)
            }
        }

        PayKeyboard.instance.onClose = {
            Log.d("KEY", "键盘取出")
            TtsService.speak("键盘取出")
        }

        PayKeyboard.instance.onCancel = {
            this.runOnUiThread {
                viewModel.cancelPay()
            }
        }

        PayKeyboard.instance.onPay = { v ->
            this.runOnUiThread {
                // Amounts below one cent, such as 0.005 or 0.0, reset the keyboard and speak an
                // error instead of creating a payment. 12.5 passes and goes to startPay.
                if (v < 0.01) {
                    PayKeyboard.instance.reset(true)
                    TtsService.speak("付款金额错误，请重新输入")
                } else {
                    viewModel.startPay(v)
                    val deviceParams = ServiceInstance.instance.deviceParams!!
                    // With the face-pay camera scanner the code is read by WxPayFace instead of a
                    // broadcast, so the camera starts right after the payment is created.
                    if (deviceParams.scanner == ConstDeviceParams.DEVICE_TYPE_WXFACE_CAMERA)
                        openWxpayCameraScan()
                }
            }
        }
        PayKeyboard.instance.onPayForFace = { v ->
            this.runOnUiThread {
                // Uses the same one-cent check as onPay, but speaks the amount and starts a face
                // payment instead.
                if (v < 0.01) {
                    PayKeyboard.instance.reset(true)
                    TtsService.speak("付款金额错误，请重新输入")
                } else {
                    TtsService.speak("金额" + v + "元")
                    viewModel.startPayForFace(v)
                }
            }
        }
        PayKeyboard.instance.onSetup = {
            openSetup()
        }
        PayKeyboard.instance.onClean = {
            TtsService.speak("清除")
        }
        PayKeyboard.instance.init(this)
    }

    fun openSubLcd() {
        // Enter on the LCD starts a payment with its amount on the UI thread. Unlike the keyboard
        // path, it has no minimum-amount check here.
        SzgoodchipLcd.instance.eventEnter = { v -> runOnUiThread { viewModel.startPay(v) } }
        SzgoodchipLcd.instance.eventSetup = { runOnUiThread { openSetup() } }
        SzgoodchipLcd.instance.init()
        viewModel.cashier.observe(this, Observer<Cashier> { SzgoodchipLcd.instance.updateShopInfo(it) })
    }

    fun openWxpayCameraScan() {
        // The return map is read by key. When return_code is not SUCCESS, or the map is null,
        // nothing happens and the camera keeps scanning.
        WxPayFace.getInstance().startCodeScanner(object : IWxPayfaceCallback() {
            override fun response(info: Map<Any, Any>?) {
                if (info != null) {
                    val returnCode = info["return_code"] as String
                    if (returnCode.equals("SUCCESS")) {
                        val paycode = info["code_msg"] as String
                        this@MainActivity.runOnUiThread {
                            // The camera scanner is stopped only after a recognized prefix creates
                            // a payment. An invalid code leaves it running so the customer can
                            // scan again.
                            when (paycode.substring(0, 2)) {
                                Const.PAYMENT_CODE_WXPAY -> {
                                    //微信付款码
                                    viewModel.createWechatMicropay(paycode)
                                    WxPayFace.getInstance().stopCodeScanner()
                                }
                                Const.PAYMENT_CODE_ALIPAY -> {
                                    //支付宝付款码
                                    viewModel.createAlipay(paycode)
                                    WxPayFace.getInstance().stopCodeScanner()
                                }
                                else -> {
                                    //无效付款码
                                    TtsService.speak("付款码无效,请重扫")
                                }
                            }
                        }
                    }
                }
            }
        })
    }


    /**
     * Toggles the setup dialog: a visible dialog is dismissed, a hidden one is shown with a fade.
     * Either way a spoken cue is given.
     */
    fun openSetup() {
        if (setupDialog.isVisible) {
            TtsService.speak("关闭设置")
            setupDialog.dismiss()
        } else {
            TtsService.speak("打开设置")
            val transaction=supportFragmentManager.beginTransaction()
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)

            setupDialog.show(transaction,"setupDialog")
        }
    }

    fun payFinish() {
        // Setting state none also runs the observer's else branch, closing the scanner and enabling
        // the keyboard.
        viewModel.currentPayTotal.value = 0.0
        // The total is cleared before the state changes, so observers of the state see a zero
        // total.
        viewModel.currentPayState.value = Const.PAY_STATE_NONE
        showFragment(homeFragment)
    }

    fun showHome() {
        showFragment(homeFragment)
    }

    /**
     * Tracks the fragment shown last, so that showFragment knows what to hide. It stays null until
     * the first call.
     */
    private var currentFragment: Fragment? = null

    /**
     * Four cases depend on whether the target is already added and whether a current fragment
     * exists. For example, the first showHome adds and shows home. A success screen then adds the
     * success fragment and hides home, and payFinish later hides success and shows the
     * already-added home. commitNow applies the change synchronously. Any exception is printed and
     * leaves currentFragment unchanged.
     */
    fun showFragment(fragment: Fragment) {
        try {
            // A fragment that is already visible needs no transaction, so repeated calls with the
            // same fragment do nothing.
            if (fragment.isVisible) {
                return
            }
            if (fragment.isAdded) {
                if (currentFragment == null) {
                    supportFragmentManager
                            .beginTransaction()
                            .show(fragment)
                            .commitNow()
                    currentFragment = fragment
                } else {
                    supportFragmentManager
                            .beginTransaction()
                            .hide(currentFragment as Fragment)
                            .show(fragment)
                            .commitNow()
                    currentFragment = fragment
                }
            } else {
                if (currentFragment == null) {
                    supportFragmentManager
                            .beginTransaction()
                            .add(R.id.container, fragment)
                            .show(fragment)
                            .commitNow()
                    currentFragment = fragment
                } else {
                    supportFragmentManager
                            .beginTransaction()
                            .add(R.id.container, fragment)
                            .hide(currentFragment as Fragment)
                            .show(fragment)
                            .commitNow()
                    currentFragment = fragment
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBackPressed() {
        // Back asks for confirmation. Yes finishes the activity and then ends the whole process
        // with System.exit(0). This path is not reached while the LCD is available, because
        // dispatchKeyEvent consumes BACK first.
        alert(R.string.confirm_logout, R.string.notice) {
            yesButton {
                finish()
                System.exit(0)
            }
            noButton { }
        }.show()
    }

    /**
     * Only BACK is passed to super. Every other key returns false without dispatch, so views and
     * onKeyUp never see it. When the LCD is available, key-downs are forwarded to it first, and
     * BACK resets the pay state to none and returns before super, so onBackPressed and its exit
     * prompt are skipped.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (SzgoodchipLcd.instance.isAvailable()) {
            if (event != null && event.action == KeyEvent.ACTION_DOWN) SzgoodchipLcd.instance.keyEvent(event)
            if(event!!.keyCode==KeyEvent.KEYCODE_BACK)
            {
                viewModel.currentPayState.postValue(Const.PAY_STATE_NONE)
                return false
            }
        }
        return if(event!!.keyCode==KeyEvent.KEYCODE_BACK)
            super.dispatchKeyEvent(event)
        else {
           return false
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        Log.d("APP","keyevent:"+event!!.keyCode)


        return super.onKeyUp(keyCode, event)
    }

    override fun onStop() {
        super.onStop()
        Log.d("APP","onstop")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in init, so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        PushServiceFactory.getCloudPushService().turnOffPushChannel(null)
        PosPlugService.instance.close()
        PayKeyboard.instance.close()
        // Releasing face pay is wrapped so that an exception from the face-pay library cannot
        // interrupt onDestroy.
        if (WxPayFace.getInstance() != null) {
            try {
                WxPayFace.getInstance().releaseWxpayface(this)
            } catch (ee: Exception) {
            }
        }
    }

    /**
     * Called from initDevice and whenever times changes. The snackbar rationale is anchored to the
     * first child of the content view, which is assumed to exist once setContentView has run.
     */
    private fun startLocation() {
        val contentView = findViewById<View>(android.R.id.content);
        val rootView = contentView as? ViewGroup
        val childView = rootView?.getChildAt(0)!!
        val rationaleHandler = createSnackBarRationale(this, childView) { onPermission(Permission.ACCESS_COARSE_LOCATION, R.string.location_message)
            onPermission(Permission.WRITE_EXTERNAL_STORAGE, R.string.location_message)
            onPermission(Permission.READ_PHONE_STATE, R.string.location_message)
        }
        // The location request is made in the callback after the three permissions are asked for,
        // whatever the result.
        askForPermissions(Permission.ACCESS_COARSE_LOCATION,
                Permission.WRITE_EXTERNAL_STORAGE,
                Permission.READ_PHONE_STATE,
                rationaleHandler = rationaleHandler) { result ->

            val request = TencentLocationRequest.create()
            val locationManager = TencentLocationManager.getInstance(this@MainActivity)
            locationManager.requestLocationUpdates(
                    request,
                    object : TencentLocationListener {
                        override fun onStatusUpdate(name: String?, status: Int, desc: String?) {
                            Log.d("APP", "onStatusUpdate")
                        }

                        override fun onLocationChanged(tencentLocation: TencentLocation?, error: Int, reason: String?) {
                            if (error == TencentLocation.ERROR_OK) {
                                ServiceInstance.instance.location = tencentLocation
                                ServiceInstance.instance.reportLocation()
                            } else {
                                Log.d("APP", "onLocationChanged ERROR")
                            }
                            // The listener removes itself after its first callback, success or
                            // error, so each startLocation call yields at most one location
                            // report.
                            locationManager.removeUpdates(this)
                        }
                    }
            )
        }
    }

    /**
     * Handles the local scan broadcast registered in init, which receives serial scanner results
     * and any other sender of the same action.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Const.ACTION_SCAN_BARCODE) {
                // Broadcast barcodes are accepted only while the pay state is scanning; in any
                // other state the code is dropped with a spoken notice.
                if (viewModel.currentPayState.value != Const.PAY_STATE_SCANING) {
                    TtsService.speak("当前不是扫码模式")
                    return
                }
                val paycode = intent.getStringExtra("barcode")!!
                // An empty barcode is ignored silently, with no spoken notice.
                if (paycode.length > 0) {
                    // The first two characters pick the channel: WeChat's prefix goes to micropay
                    // and Alipay's to Alipay. A code shorter than two characters is invalid.
                    when (paycode.take(2)) {
                        Const.PAYMENT_CODE_WXPAY -> {
                            viewModel.createWechatMicropay(paycode)
                        }
                        Const.PAYMENT_CODE_ALIPAY -> {
                            viewModel.createAlipay(paycode)
                        }
                        else -> {
                            //无效付款码
                            TtsService.speak("付款码无效")
                        }
                    }
                }
            }
        }
    }
}
