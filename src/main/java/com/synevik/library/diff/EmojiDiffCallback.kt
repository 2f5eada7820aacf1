/*
 * Tells DiffUtil how two lists of ChatSummary differ: rows count as the same item when their
 * unreadCount values are equal, and as unchanged only when the whole objects are equal. For
 * matched rows whose contents differ, getChangePayload wraps the old and new item in a
 * ChangePayload.
 */
package com.synevik.library.diff

import androidx.recyclerview.widget.DiffUtil
import com.synevik.library.ui.chatlist.model.ChatSummary

internal class EmojiDiffCallback(
    private val oldItems: List<ChatSummary>,
    private val newItems: List<ChatSummary>
) : DiffUtil.Callback() {

    class ChangePayload(
        oldItem: ChatSummary,
        newItem: ChatSummary
    )

    override fun getOldListSize(): Int = oldItems.size

    override fun getNewListSize(): Int = newItems.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldItems[oldItemPosition].unreadCount == newItems[newItemPosition].unreadCount

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldItems[oldItemPosition] == newItems[newItemPosition]

    /**
     * DiffUtil calls this only for pairs that pass areItemsTheSame but fail areContentsTheSame.
     */
    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        val oldItem = oldItems[oldItemPosition]
        val newItem = newItems[newItemPosition]
        return ChangePayload(oldItem, newItem)
    }
}
