/*
 * Finds the home screen's views. When viewModel is set after lifecycleOwner, it binds the total
 * and message LiveData and routes the face-pay button to the model. The banner is exposed for the
 * caller to fill with ads.
 */
package com.melledor.biz.smart.pay.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.bigkoo.convenientbanner.ConvenientBanner
import com.melledor.biz.library.doubleToCurrency
import com.melledor.biz.smart.pay.R
import com.melledor.biz.smart.viewmodel.CommonViewModel

/**
 * Written by hand for fragment_home: the ad banner, the current total and pay message, and the
 * face-pay button.
 */
class FragmentHomeBinding private constructor(val root: View) {
    val convenientBanner: ConvenientBanner<String> = root.findViewById<ConvenientBanner<String>>(R.id.convenientBanner)!!
    val tvTotal: TextView = root.findViewById<TextView>(R.id.tvTotal)!!
    val tvMessage: TextView = root.findViewById<TextView>(R.id.tvMessage)!!
    val btnFacePay: View = root.findViewById<View>(R.id.btnFacePay)!!
    var lifecycleOwner: LifecycleOwner? = null

    var viewModel: CommonViewModel? = null
        set(value) {
            field = value
            val owner = lifecycleOwner ?: return
            // A null total is shown as 0.0, formatted by doubleToCurrency.
            value?.currentPayTotal?.observe(owner) { tvTotal.text = doubleToCurrency(it ?: 0.0) }
            value?.currentPayMessage?.observe(owner) { tvMessage.text = it }
            // The click listener is set only after the owner check. Without an owner, the button
            // gets no handler.
            btnFacePay.setOnClickListener { value?.clickWxfacePay() }
        }

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentHomeBinding(inflater.inflate(R.layout.fragment_home, parent, attachToParent))
    }
}
