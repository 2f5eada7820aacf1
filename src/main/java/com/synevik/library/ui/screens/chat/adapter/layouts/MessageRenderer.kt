package com.synevik.library.ui.screens.chat.adapter.layouts

import android.content.Context
import androidx.annotation.LayoutRes
import com.synevik.library.R
import com.synevik.library.chat.actions.MessageType

/**
 * Picks the layouts of the chat's rows: a bubble per side with a content_stub, and the content
 * that goes into it.
 */
internal class MessageRenderer(private val context: Context) {

    /** Rows that have no bubble: system messages and the loading row. */
    @LayoutRes
    fun layoutFor(type: MessageType): Int =
        if (type.isLoading()) R.layout.item_hc_loading else R.layout.item_hc_system_message

    @LayoutRes
    fun bubbleLayoutFor(isAgent: Boolean): Int =
        if (isAgent) R.layout.item_hc_bubble_agent else R.layout.item_hc_bubble_customer

    @LayoutRes
    fun contentLayoutFor(type: MessageType): Int =
        if (type.isText()) R.layout.layout_hc_content_text else R.layout.layout_hc_content_attachment
}
