// Stand-in for the ConvenientBanner library (not served): the page listener this app implements.
package com.bigkoo.convenientbanner.listener

import androidx.recyclerview.widget.RecyclerView

interface OnPageChangeListener {
    fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int)

    fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int)

    /** Called on every change of the current page, by auto-turning or by a swipe. */
    fun onPageSelected(index: Int)
}
