/*
 * Shows the payment-success screen and returns automatically after a short countdown. startTimer
 * locks the pay keyboard, shows and reports the first payed ad, and starts updateTime, which
 * reposts itself every second and lowers times. When the count reaches 0, it unlocks the LCD and
 * keyboard, resets the amount shown, and calls payFinish on MainActivity. startTimer needs
 * onCreateView to have run first, because binding and viewModel are set there.
 */
package com.melledor.biz.smart.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.melledor.biz.library.ServiceInstance
import com.melledor.biz.library.device.SzgoodchipLcd
import com.melledor.biz.library.keyboard.PayKeyboard
import com.melledor.biz.smart.pay.MainActivity
import com.melledor.biz.smart.pay.databinding.FragmentPaySuccessBinding
import com.melledor.biz.smart.viewmodel.CommonViewModel

class PaySuccessFragment : Fragment() {
    private lateinit var binding: FragmentPaySuccessBinding
    lateinit var viewModel: CommonViewModel
    /**
     * Starts at 5, but startTimer sets it to 3 before each countdown.
     */
    var times = 5
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        binding = FragmentPaySuccessBinding.inflate(inflater, container, false)
        binding.lifecycleOwner = this
        if (activity != null) {
            viewModel = ViewModelProvider(activity!!)[CommonViewModel::class.java]
            binding.viewModel = viewModel
            return binding.root

        } else {
            throw Exception("Invalid Activity")
        }
    }

    fun startTimer() {
        // Stays locked for the whole countdown; updateTime unlocks it when times reaches 0.
        PayKeyboard.instance.lock = true

        times = 3
        // The text says that the screen returns automatically after the given number of seconds.
        binding.tvTime.setText("" + times + " 秒后自动返回")
        updateTime()
        // Only the first payed ad is shown and reported (none while no ads are loaded).
        if (viewModel.adData.value?.payed?.isNotEmpty() == true){
            binding.ivAd.setImageURI(viewModel.adData.value!!.payed[0].image)
            ServiceInstance.instance.reportAd(viewModel.adData.value!!.payed[0])
        }
    }

    fun updateTime() {
        // With times = 3, the ticks at 1, 2 and 3 seconds show 3, 2 and 1 and count down. The tick
        // at 4 seconds shows 0 and finishes, so payFinish runs about 4 seconds after startTimer.
        binding.tvTime.postDelayed(object : Runnable {
            override fun run() {
                binding.tvTime.setText("" + times + " 秒后自动返回")
                if (times == 0) {
                    // The LCD is reset only when it reports itself available; the keyboard is
                    // unlocked either way.
                    if (SzgoodchipLcd.instance.isAvailable()) {
                        SzgoodchipLcd.instance.lock = false
                        SzgoodchipLcd.instance.cleanKeys()
                        SzgoodchipLcd.instance.updateAmount(0.00)
                    }
                    PayKeyboard.instance.lock = false
                    // Skipped once the fragment has left its activity.
                    (activity as? MainActivity)?.payFinish()
                } else {
                    times--
                    updateTime()
                }
            }
        }, 1000)
    }
}
