/*
 * Finds the setup dialog's views and binds the version and copy-count LiveData to their text
 * views. Binding happens only when viewModel is set after lifecycleOwner. The rows and the close
 * button are exposed so the caller can attach clicks.
 */
package com.melledor.biz.smart.pay.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.melledor.biz.smart.pay.R
import com.melledor.biz.smart.viewmodel.CommonViewModel

/**
 * Written by hand for dialog_setup: shows the version and the receipt copies chosen.
 */
class DialogSetupBinding private constructor(val root: View) {
    val ibClose: View = root.findViewById<View>(R.id.ibClose)!!
    val lvVer: View = root.findViewById<View>(R.id.lvVer)!!
    val lvPrintPosNumber: View = root.findViewById<View>(R.id.lvPrintPosNumber)!!
    val tvVer: TextView = root.findViewById<TextView>(R.id.tvVer)!!
    val tvPrintPosNumber: TextView = root.findViewById<TextView>(R.id.tvPrintPosNumber)!!
    var lifecycleOwner: LifecycleOwner? = null

    var viewModel: CommonViewModel? = null
        set(value) {
            field = value
            // With no owner yet, the model is stored but nothing is observed.
            val owner = lifecycleOwner ?: return
            value?.ver?.observe(owner) { tvVer.text = it }
            // The count is an Int shown as text, e.g. 3 becomes "3".
            value?.currentPrintPosNumber?.observe(owner) { tvPrintPosNumber.text = it.toString() }
        }

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            DialogSetupBinding(inflater.inflate(R.layout.dialog_setup, parent, attachToParent))
    }
}
