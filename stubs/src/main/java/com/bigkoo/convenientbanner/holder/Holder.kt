// Stand-in for the ConvenientBanner library (not served): the page holder this app extends.
package com.bigkoo.convenientbanner.holder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * One banner page. The banner calls [initView] once, right after creating the holder (not from
 * this constructor, so the subclass's fields are already set up), then [updateUI] on each bind.
 */
abstract class Holder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun initView(itemView: View?)
    abstract fun updateUI(data: T?)
}
