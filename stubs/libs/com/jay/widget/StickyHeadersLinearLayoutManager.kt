// Stand-in for com.jay.widget's StickyHeadersLinearLayoutManager (not served): a vertical
// LinearLayoutManager that draws the header of the section at the top pinned over the list, pushed
// up by the next header, and calls the adapter's ViewSetup when a header is pinned or let go.
package com.jay.widget

import android.content.Context
import android.graphics.Canvas
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

class StickyHeadersLinearLayoutManager<T>(context: Context) : LinearLayoutManager(context)
        where T : RecyclerView.Adapter<*>, T : StickyHeaders {
    private var header: RecyclerView.ViewHolder? = null
    private var headerPosition = RecyclerView.NO_POSITION

    private val pin = object : RecyclerView.ItemDecoration() {
        override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val view = pinnedHeader(parent) ?: return
            // The next header pushes the pinned one up as it reaches it.
            var offset = 0
            for (i in 1 until childCount) {
                val child = getChildAt(i) ?: continue
                if (isHeader(parent, getPosition(child))) {
                    offset = minOf(0, child.top - view.height)
                    break
                }
            }
            c.save()
            c.translate(0f, offset.toFloat())
            view.draw(c)
            c.restore()
        }
    }

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        view.addItemDecoration(pin)
    }

    override fun onDetachedFromWindow(view: RecyclerView, recycler: RecyclerView.Recycler) {
        view.removeItemDecoration(pin)
        release(view)
        super.onDetachedFromWindow(view, recycler)
    }

    override fun onItemsChanged(recyclerView: RecyclerView) {
        super.onItemsChanged(recyclerView)
        release(recyclerView)
    }

    @Suppress("UNCHECKED_CAST")
    private fun isHeader(parent: RecyclerView, position: Int) =
            position != RecyclerView.NO_POSITION && (parent.adapter as T?)?.isStickyHeader(position) == true

    /** The pinned header's view, bound and laid out, or null when the top row needs none. */
    @Suppress("UNCHECKED_CAST")
    private fun pinnedHeader(parent: RecyclerView): View? {
        val adapter = parent.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>? ?: return null
        val first = getChildAt(0) ?: return null
        val firstPosition = getPosition(first)
        var position = firstPosition
        while (position >= 0 && !isHeader(parent, position)) position--
        if (position < 0 || (position == firstPosition && first.top >= 0)) {
            release(parent)
            return null
        }
        if (position != headerPosition) {
            release(parent)
            val holder = adapter.createViewHolder(parent, adapter.getItemViewType(position))
            adapter.bindViewHolder(holder, position)
            val view = holder.itemView
            view.measure(View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            (adapter as? StickyHeaders.ViewSetup)?.setupStickyHeaderView(view)
            header = holder
            headerPosition = position
        }
        return header?.itemView
    }

    private fun release(parent: RecyclerView) {
        val view = header?.itemView ?: return
        (parent.adapter as? StickyHeaders.ViewSetup)?.teardownStickyHeaderView(view)
        header = null
        headerPosition = RecyclerView.NO_POSITION
    }
}
