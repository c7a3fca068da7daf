/*
 * Finds the pay-success screen's views. When viewModel is set after lifecycleOwner, it binds the
 * paid total and message. It shares the same LiveData as the home screen.
 */
package com.melledor.biz.smart.pay.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.facebook.drawee.view.SimpleDraweeView
import com.melledor.biz.library.doubleToCurrency
import com.melledor.biz.smart.pay.R
import com.melledor.biz.smart.viewmodel.CommonViewModel

/**
 * Written by hand for fragment_pay_success: the paid total and message, the countdown and the ad.
 */
class FragmentPaySuccessBinding private constructor(val root: View) {
    val tvMessage: TextView = root.findViewById<TextView>(R.id.tvMessage)!!
    val tvTotal: TextView = root.findViewById<TextView>(R.id.tvTotal)!!
    /**
     * tvTime and ivAd are not bound here. The caller fills the countdown and the ad image.
     */
    val tvTime: TextView = root.findViewById<TextView>(R.id.tvTime)!!
    val ivAd: SimpleDraweeView = root.findViewById<SimpleDraweeView>(R.id.ivAd)!!
    var lifecycleOwner: LifecycleOwner? = null

    var viewModel: CommonViewModel? = null
        set(value) {
            field = value
            val owner = lifecycleOwner ?: return
            // A null total is shown as 0.0.
            value?.currentPayTotal?.observe(owner) { tvTotal.text = doubleToCurrency(it ?: 0.0) }
            value?.currentPayMessage?.observe(owner) { tvMessage.text = it }
        }

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentPaySuccessBinding(inflater.inflate(R.layout.fragment_pay_success, parent, attachToParent))
    }
}
