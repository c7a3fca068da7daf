/*
 * Runs device authorization as soon as the dialog's view is built, and the dialog cannot be
 * dismissed by the user. It reacts to each AuthResponse that LoginViewModel posts to authInfo. On
 * success it copies the token and device parameters into the shared ServiceInstance, cancels any
 * timer, runs callbackSuccess and closes. On failure it shows the returned title, message and
 * optional QR code, then speaks a failure notice. The Wi-Fi button opens system Wi-Fi settings,
 * and both the retry button and the QR image start auth again.
 */
package com.melledor.biz.smart.dialog

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.melledor.biz.library.AuthResponse
import com.melledor.biz.library.ServiceInstance
import com.melledor.biz.library.TtsService
import com.melledor.biz.smart.pay.databinding.DialogLoginBinding
import com.melledor.biz.smart.viewmodel.LoginViewModel
import com.bumptech.glide.Glide
import java.util.Timer

class LoginDialog : DialogFragment() {
    private var timer: Timer? = null
    private lateinit var binding: DialogLoginBinding

    /**
     * Set by the host before showing; invoked once per successful response, just before dismiss.
     * The default does nothing.
     */
    var callbackSuccess: () -> Unit = {}

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // The title feature has to be requested before the dialog's content view is set, which
        // happens after this method returns.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        binding = DialogLoginBinding.inflate(inflater, container, false)
        isCancelable = false
        binding.lifecycleOwner = this
        val model = ViewModelProvider(this).get(LoginViewModel::class.java)
        binding.viewModel = model
        // Bound to the view lifecycle, so responses stop arriving once the view is destroyed; null
        // values are skipped.
        model.authInfo.observe(viewLifecycleOwner, Observer<AuthResponse> {

            it?.let {
                if (it.success) {
                    // Stored before the callback runs, so the callback already sees the new
                    // credentials.
                    ServiceInstance.instance.token = it.token
                    ServiceInstance.instance.deviceParams = it.deviceParams
                    timer?.cancel()
                    Log.d("DEBUG", it.deviceParams.toString())
                    callbackSuccess.invoke()
                    dismiss()
                } else {
                    model.title.value = it.title
                    model.message.value = it.message

                    // 没有二维码时隐藏，否则加载并显示
                    if (it.qrcode.isNullOrEmpty()) {
                        binding.ivQrcode.visibility = View.GONE
                    } else {
                        Glide.with(binding.ivQrcode)
                                .load(it.qrcode)
                                .into(binding.ivQrcode)
                        binding.ivQrcode.visibility = View.VISIBLE
                    }

                    // Clears the in-progress flag so the layout can leave its auto-authorizing
                    // state.
                    model.autoAuthing.value = false
                    TtsService.speak("授权失败")
                }
            }
        })

        binding.btnWifi.setOnClickListener {
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        }
        binding.btnRest.setOnClickListener {
            model.auth()
        }

        binding.ivQrcode.setOnClickListener {
            model.auth()
        }

        // Auth starts on every view creation, so a recreated view authorizes again.
        model.auth()
        return binding.root
    }
}
