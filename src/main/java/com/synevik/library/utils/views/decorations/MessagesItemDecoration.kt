package com.synevik.library.utils.views.decorations

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.synevik.library.utils.views.recycler.decorations.MessageViewProvider

/**
 * Spaces the chat's rows as [provider] says. The list is reversed (the newest row, position 0, at
 * the bottom), so [reversed] swaps top and bottom; [withTopSpacing] turns the top spacing off when
 * false.
 */
class MessagesItemDecoration(
    private val provider: MessageViewProvider,
    private val reversed: Boolean,
    private val withTopSpacing: Boolean
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val top = if (withTopSpacing) provider.getItemTopSpacing(position) else 0
        val bottom = provider.getItemBottomSpacing(position)
        if (reversed) {
            outRect.top = bottom
            outRect.bottom = top
        } else {
            outRect.top = top
            outRect.bottom = bottom
        }
    }
}
