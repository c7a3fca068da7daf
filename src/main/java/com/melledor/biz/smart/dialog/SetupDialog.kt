/*
 * Provides a settings dialog that the user cannot cancel by tapping outside. It is bound to a
 * CommonViewModel scoped to the host activity, so changes made here are visible to the activity
 * and its other fragments. The version row asks Bugly to check for an upgrade. The print-count row
 * opens a selector whose choice updates currentPrintPosNumber and saves it to private preferences.
 */
package com.melledor.biz.smart.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.melledor.biz.smart.pay.databinding.DialogSetupBinding
import com.melledor.biz.smart.viewmodel.CommonViewModel
import com.tencent.bugly.beta.Beta
import org.jetbrains.anko.selector

class SetupDialog : DialogFragment() {
    private lateinit var binding: DialogSetupBinding

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        isCancelable = false
        binding = DialogSetupBinding.inflate(inflater, container, false)
        binding.lifecycleOwner = this

        // Fails fast, because the shared view model below can only be looked up through the host
        // activity.
        if (activity == null) {
            throw Exception("Invalid Activity")
        }

        // Activity scope, not this fragment, so the instance outlives the dialog.
        val model = ViewModelProvider(activity!!).get(CommonViewModel::class.java)

        binding.viewModel = model

        binding.ibClose.setOnClickListener {
            dismiss()
        }

        binding.lvVer.setOnClickListener {
            Beta.checkUpgrade()
        }

        binding.lvPrintPosNumber.setOnClickListener {
            // The index picked maps back into printPosNumberList; for example, picking index 1 of
            // "1","2","3" stores 2. Entries that are not integers would throw from toInt.
            selector(
                    "选择小票打印份数",
                    model.printPosNumberList,
                    { _, which ->
                        model.currentPrintPosNumber.value = model.printPosNumberList[which].toInt()
                        // If the activity is gone, the save is skipped but the LiveData value is
                        // still updated; apply writes asynchronously.
                        activity?.getSharedPreferences("smartpay_config", Context.MODE_PRIVATE)
                                ?.edit()
                                ?.putInt("print_pos_number", model.currentPrintPosNumber.value!!)
                                ?.apply()
                    }
            )
        }

        return binding.root
    }


}
