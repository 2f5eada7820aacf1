package com.synevik.library.utils.views.decorations

import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.Px
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws [divider] (tinted [color] when given) between rows, inset by [startMargin] and [endMargin]
 * px; between columns for a horizontal list.
 */
class DividerItemDecoration(
    private val divider: Drawable,
    @Px private val startMargin: Int,
    @Px private val endMargin: Int,
    @ColorInt color: Int? = null
) : RecyclerView.ItemDecoration() {

    private var orientation = RecyclerView.VERTICAL

    init {
        color?.let { divider.colorFilter = PorterDuffColorFilter(it, PorterDuff.Mode.SRC_IN) }
    }

    fun setOrientation(orientation: Int) {
        this.orientation = orientation
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (orientation == RecyclerView.VERTICAL) outRect.bottom = divider.intrinsicHeight.coerceAtLeast(1)
        else outRect.right = divider.intrinsicWidth.coerceAtLeast(1)
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount - 1) {
            val child = parent.getChildAt(i)
            if (orientation == RecyclerView.VERTICAL) {
                val top = child.bottom
                divider.setBounds(parent.paddingLeft + startMargin, top, parent.width - parent.paddingRight - endMargin,
                    top + divider.intrinsicHeight.coerceAtLeast(1))
            } else {
                val left = child.right
                divider.setBounds(left, parent.paddingTop + startMargin, left + divider.intrinsicWidth.coerceAtLeast(1),
                    parent.height - parent.paddingBottom - endMargin)
            }
            divider.draw(canvas)
        }
    }
}
