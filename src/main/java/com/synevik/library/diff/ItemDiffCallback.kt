/*
 * Tells DiffUtil how two lists of ChatMessage differ, matching rows through ChatMessage.isSameItem
 * and treating a matched row as unchanged only when the old and new objects are equal.
 */
package com.synevik.library.diff

import androidx.recyclerview.widget.DiffUtil
import com.synevik.library.chat.actions.ChatMessage

internal class ItemDiffCallback(private val oldItems: List<ChatMessage>,
                       private val newItems: List<ChatMessage>) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldItems.size

    override fun getNewListSize(): Int = newItems.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldItems[oldItemPosition].isSameItem(newItems[newItemPosition])

    /**
     * getChangePayload is not overridden, so DiffUtil reports changed rows with a null payload and
     * the adapter rebinds them whole.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldItems[oldItemPosition] == newItems[newItemPosition]
}
