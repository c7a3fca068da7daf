/*
 * Looks up the dialog's views once from the inflated root and wires them to a LoginViewModel.
 * lifecycleOwner must be set before viewModel. The setter attaches observers only when an owner is
 * present, so setting the model first leaves the views unbound.
 */
package com.melledor.biz.smart.pay.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.melledor.biz.smart.pay.R
import com.melledor.biz.smart.viewmodel.LoginViewModel

/**
 * Written by hand for dialog_login: shows the model's title and message, and the retry button
 * only while no automatic auth is running.
 */
class DialogLoginBinding private constructor(val root: View) {
    /**
     * The !! makes binding fail at once if the layout lacks one of these ids.
     */
    val tvTitle: TextView = root.findViewById<TextView>(R.id.tvTitle)!!
    val tvMessage: TextView = root.findViewById<TextView>(R.id.tvMessage)!!
    val ivQrcode: ImageView = root.findViewById<ImageView>(R.id.ivQrcode)!!
    val btnWifi: Button = root.findViewById<Button>(R.id.btnWifi)!!
    val btnRest: Button = root.findViewById<Button>(R.id.btnRest)!!
    var lifecycleOwner: LifecycleOwner? = null

    var viewModel: LoginViewModel? = null
        set(value) {
            field = value
            val owner = lifecycleOwner ?: return
            value?.title?.observe(owner) { tvTitle.text = it }
            value?.message?.observe(owner) { tvMessage.text = it }
            // A null autoAuthing value shows the button, the same as false does.
            value?.autoAuthing?.observe(owner) { btnRest.visibility = if (it == true) View.GONE else View.VISIBLE }
        }

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            DialogLoginBinding(inflater.inflate(R.layout.dialog_login, parent, attachToParent))
    }
}
