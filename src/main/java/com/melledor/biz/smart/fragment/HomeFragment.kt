/*
 * Builds the home screen: it takes the activity-scoped CommonViewModel, watches its pay state and
 * ad data, and runs a banner that cycles the paying ad images. The adData observer clears and
 * refills bannerImageList, the list handed to the banner by setPages, and then tells the banner to
 * refresh. The page-change listener reads the same adData to report each newly shown ad through
 * ServiceInstance. onCreateView throws when the fragment has no activity.
 */
package com.melledor.biz.smart.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.melledor.biz.library.AdData
import com.melledor.biz.library.Const
import com.melledor.biz.library.ServiceInstance
import com.melledor.biz.smart.pay.R
import com.melledor.biz.smart.pay.databinding.FragmentHomeBinding
import com.melledor.biz.smart.viewmodel.CommonViewModel
import com.bigkoo.convenientbanner.ConvenientBanner
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator
import com.bigkoo.convenientbanner.holder.Holder
import com.bigkoo.convenientbanner.listener.OnPageChangeListener
import com.facebook.drawee.view.SimpleDraweeView

class HomeFragment : Fragment() {
    private lateinit var binding: FragmentHomeBinding
    private lateinit var viewModel: CommonViewModel
    /**
     * Image addresses shown by the banner, one per paying ad; it is cleared and refilled in place
     * by the adData observer rather than reassigned.
     */
    val bannerImageList = arrayListOf<String>()
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentHomeBinding.inflate(inflater, container, false)
        binding.lifecycleOwner = this
        if (activity != null) {
            // Scoped to the activity, so any fragment of that activity that asks the same way gets
            // the same instance and sees the same state.
            viewModel = ViewModelProvider(activity!!)[CommonViewModel::class.java]
            binding.viewModel = viewModel

            // Both observers use viewLifecycleOwner, so they stop receiving changes once this
            // fragment's view is destroyed.
            viewModel.currentPayState.observe(viewLifecycleOwner, object : Observer<Int> {
                override fun onChanged(state: Int?) {
                    if (state == Const.PAY_STATE_NONE) {

                    } else if (state == Const.PAY_STATE_SCANING) {
                        Log.d("key", "scaning")
                    } else if (state == Const.PAY_STATE_PAYING) {

                    } else if (state == Const.PAY_STATE_WXFACE) {
                        // Of the states handled here, only face pay starts an action; scanning is
                        // only logged.
                        viewModel.createWechatFacepay()
                    }
                }
            })
            viewModel.adData.observe(viewLifecycleOwner, object : Observer<AdData> {
                override fun onChanged(adData: AdData?) {
                    if (adData != null) {
                        // Clearing first makes the list mirror only the newest data: 3 paying ads
                        // followed by 2 leaves 2 images, not 5.
                        bannerImageList.clear()
                        for (ad in adData.paying) {
                            bannerImageList.add(ad.image)
                        }
                        // Needed after the in-place refill so the banner redraws with the new
                        // images.
                        binding.convenientBanner.notifyDataSetChanged()
                    }
                }
            })
            val convenientBanner = binding.convenientBanner
            // Each page is inflated from banner_item_view and bound by NetWorkImageHolderView to
            // one string of bannerImageList.
            convenientBanner.setPages(
                object : CBViewHolderCreator {
                    override fun createHolder(itemView: View?): Holder<*> {
                        return NetWorkImageHolderView(itemView!!)
                    }

                    override fun getLayoutId(): Int {
                        return R.layout.banner_item_view
                    }
                }, bannerImageList
            )
            // The first drawable marks unselected pages and the second marks the current one.
            convenientBanner.setPageIndicator(
                intArrayOf(
                    R.drawable.ic_page_indicator,
                    R.drawable.ic_page_indicator_focused
                )
            )
            convenientBanner.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL)
            convenientBanner.setOnPageChangeListener(object : OnPageChangeListener {
                override fun onPageSelected(index: Int) {
                    // A failed ad request clears adData but leaves the pages: then nothing is
                    // reported. The size check skips indexes past the current paying list.
                    if ((viewModel.adData.value?.paying?.size ?: 0) > index) {
                        // Since currentAdIndex starts at 0, selecting index 0 before any other
                        // page reports nothing.
                        if (currentAdIndex != index) {
                            // The !! holds here because the size check above only passes when
                            // adData has a value.
                            val ad = viewModel.adData.value!!.paying.get(
                                index
                            )
                            Log.d("DEBUG", "onPageSelected : " + ad.id)
                            currentAdIndex = index

                            ServiceInstance.instance.reportAd(ad)
                        }
                    }
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                }

                override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                }
            })
            convenientBanner.setPointViewVisible(true)
            // Pages turn every 15000 ms, that is every 15 seconds.
            convenientBanner.startTurning(15000)

            return binding.root
        } else {
            throw Exception("Invalid Activity")
        }
    }

    // Page index of the ad reported last, so a page is only reported when it changes
    private var currentAdIndex = 0

    /**
     * initView must run before updateUI, since updateUI dereferences imageView with !!; updateUI
     * loads the page's string as the image URI.
     */
    class NetWorkImageHolderView(itemView: View) : Holder<String>(itemView) {
        private var imageView: SimpleDraweeView? = null
        override fun updateUI(data: String?) {
            imageView!!.setImageURI(data)
        }

        override fun initView(itemView: View?) {
            imageView = itemView!!.findViewById<SimpleDraweeView>(R.id.iv)
        }
    }

    /**
     * Only logs; showing or hiding the fragment changes no state.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Log.d("APP", "hide event")
    }
}
