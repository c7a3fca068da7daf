// Stand-in for the ConvenientBanner library (not served): the page factory this app implements.
package com.bigkoo.convenientbanner.holder

import android.view.View

interface CBViewHolderCreator {
    /** Wraps a page view inflated from [getLayoutId]. */
    fun createHolder(itemView: View?): Holder<*>

    fun getLayoutId(): Int
}
