package com.synevik.library.utils.views.decorations

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts the space [provider] gives above and below each row of a list.
 */
class ItemSpacingDecoration(private val provider: MessageViewProvider) : RecyclerView.ItemDecoration() {

    interface MessageViewProvider {
        fun getSpacingTop(position: Int): Int
        fun getSpacingBottom(position: Int): Int
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        outRect.top = provider.getSpacingTop(position)
        outRect.bottom = provider.getSpacingBottom(position)
    }
}
