// Stand-in for the ConvenientBanner library (not served): only the members this app calls.
// A small pager: a horizontal RecyclerView snapping one page at a time, indicator dots below it,
// and auto-turning on the main looper.
package com.bigkoo.convenientbanner

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator
import com.bigkoo.convenientbanner.holder.Holder
import com.bigkoo.convenientbanner.listener.OnPageChangeListener

/**
 * The current page lives in currentItem and changes only through select, which ignores the index
 * already shown, repaints the dots and then tells the page listener; auto-turning, a settled swipe
 * and a shrunk list all go through it. While turning is set, turnTask posts itself again after
 * each step; detaching removes the pending post, and attaching posts it again. setPages starts
 * over at page 0 with a new adapter over the given list.
 */
class ConvenientBanner<T> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RelativeLayout(context, attrs) {

    enum class PageIndicatorAlign { ALIGN_PARENT_LEFT, ALIGN_PARENT_RIGHT, CENTER_HORIZONTAL }

    private val pager = RecyclerView(context)
    private val pagerLayout = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    private val snapHelper = PagerSnapHelper()
    private val indicator = LinearLayout(context)
    private val dots = ArrayList<ImageView>()
    private val turnHandler = Handler(Looper.getMainLooper())

    private var creator: CBViewHolderCreator? = null
    private var datas: List<T> = emptyList()
    private var indicatorIds: IntArray? = null
    private var pageListener: OnPageChangeListener? = null
    private var currentItem = 0
    private var userDragging = false
    private var turning = false
    private var turningPeriod = 0L

    private val turnTask = object : Runnable {
        override fun run() {
            if (!turning) return
            val count = datas.size
            if (count > 1) {
                val next = (currentItem + 1) % count
                // Slide to the neighbour when the pager is on screen; jump when wrapping to 0 or unlaid.
                if (next == currentItem + 1 && pager.isLaidOut && pager.width > 0) {
                    pager.smoothScrollToPosition(next)
                } else {
                    pager.scrollToPosition(next)
                }
                select(next)
            }
            turnHandler.postDelayed(this, turningPeriod)
        }
    }

    init {
        pager.layoutManager = pagerLayout
        snapHelper.attachToRecyclerView(pager)
        pager.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    userDragging = true
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE && userDragging) {
                    // A swipe has settled: the snapped page is the current one.
                    userDragging = false
                    val snapped = snapHelper.findSnapView(pagerLayout)
                    val position = if (snapped == null) RecyclerView.NO_POSITION else pagerLayout.getPosition(snapped)
                    if (position != RecyclerView.NO_POSITION) select(position)
                }
                pageListener?.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                pageListener?.onScrolled(recyclerView, dx, dy)
            }
        })
        addView(pager, RelativeLayout.LayoutParams(MATCH, MATCH))

        indicator.orientation = LinearLayout.HORIZONTAL
        val indicatorParams = RelativeLayout.LayoutParams(WRAP, WRAP)
        indicatorParams.addRule(ALIGN_PARENT_BOTTOM)
        indicatorParams.addRule(CENTER_HORIZONTAL)
        indicatorParams.bottomMargin = dp(10)
        addView(indicator, indicatorParams)
    }

    /** Shows one page per item of [datas]; the list is read live, so it may be refilled in place. */
    fun setPages(holderCreator: CBViewHolderCreator, datas: List<T>): ConvenientBanner<T> {
        this.creator = holderCreator
        this.datas = datas
        currentItem = 0
        pager.adapter = PageAdapter()
        rebuildDots()
        return this
    }

    /** Redraws the pages after the list given to [setPages] changed. */
    fun notifyDataSetChanged() {
        pager.adapter?.notifyDataSetChanged()
        if (currentItem >= datas.size) {
            if (datas.isEmpty()) {
                currentItem = 0
            } else {
                pager.scrollToPosition(0)
                select(0)
            }
        }
        rebuildDots()
    }

    /** [ids] holds two drawables: ids[0] for the other pages' dots, ids[1] for the current page's. */
    fun setPageIndicator(ids: IntArray): ConvenientBanner<T> {
        indicatorIds = ids
        rebuildDots()
        return this
    }

    fun setPageIndicatorAlign(align: PageIndicatorAlign): ConvenientBanner<T> {
        val params = indicator.layoutParams as RelativeLayout.LayoutParams
        params.removeRule(ALIGN_PARENT_LEFT)
        params.removeRule(ALIGN_PARENT_RIGHT)
        params.removeRule(CENTER_HORIZONTAL)
        params.addRule(
            when (align) {
                PageIndicatorAlign.ALIGN_PARENT_LEFT -> ALIGN_PARENT_LEFT
                PageIndicatorAlign.ALIGN_PARENT_RIGHT -> ALIGN_PARENT_RIGHT
                PageIndicatorAlign.CENTER_HORIZONTAL -> CENTER_HORIZONTAL
            }
        )
        indicator.layoutParams = params
        return this
    }

    fun setOnPageChangeListener(l: OnPageChangeListener): ConvenientBanner<T> {
        pageListener = l
        return this
    }

    fun setPointViewVisible(visible: Boolean): ConvenientBanner<T> {
        indicator.visibility = if (visible) VISIBLE else GONE
        return this
    }

    /** Turns to the next page (after the last: the first) every [autoTurningTime] ms. */
    fun startTurning(autoTurningTime: Long): ConvenientBanner<T> {
        turning = true
        turningPeriod = autoTurningTime
        turnHandler.removeCallbacks(turnTask)
        turnHandler.postDelayed(turnTask, turningPeriod)
        return this
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (turning) {
            turnHandler.removeCallbacks(turnTask)
            turnHandler.postDelayed(turnTask, turningPeriod)
        }
    }

    override fun onDetachedFromWindow() {
        // Keeps a banner that left the screen for good from turning on; attaching again resumes it.
        turnHandler.removeCallbacks(turnTask)
        super.onDetachedFromWindow()
    }

    private fun select(index: Int) {
        if (index == currentItem) return
        currentItem = index
        updateDots()
        pageListener?.onPageSelected(index)
    }

    private fun rebuildDots() {
        indicator.removeAllViews()
        dots.clear()
        if (indicatorIds == null) return
        repeat(datas.size) {
            val dot = ImageView(context)
            dot.setPadding(dp(5), 0, dp(5), 0)
            dots.add(dot)
            indicator.addView(dot)
        }
        updateDots()
    }

    private fun updateDots() {
        val ids = indicatorIds ?: return
        dots.forEachIndexed { index, dot ->
            dot.setImageResource(if (index == currentItem) ids[1] else ids[0])
        }
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    private inner class PageAdapter : RecyclerView.Adapter<Holder<T>>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder<T> {
            val pageCreator = creator!!
            val view = LayoutInflater.from(parent.context).inflate(pageCreator.getLayoutId(), parent, false)
            // Every page fills the banner, so the snap helper turns exactly one page at a time.
            view.layoutParams = RecyclerView.LayoutParams(MATCH, MATCH)
            @Suppress("UNCHECKED_CAST")
            val holder = pageCreator.createHolder(view) as Holder<T>
            holder.initView(view)
            return holder
        }

        override fun onBindViewHolder(holder: Holder<T>, position: Int) {
            holder.updateUI(datas[position])
        }

        override fun getItemCount(): Int = datas.size
    }

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    }
}
