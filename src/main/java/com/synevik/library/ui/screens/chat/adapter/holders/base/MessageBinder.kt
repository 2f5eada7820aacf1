package com.synevik.library.ui.screens.chat.adapter.holders.base

import com.synevik.library.chat.actions.ChatMessage
import com.synevik.library.chat.actions.MessageGroupPosition

/**
 * A row that shows one message.
 */
internal interface MessageBinder {
    /** The newest message the agent has seen, or null. */
    fun setLastSeenMessageId(id: Int?)

    fun bind(message: ChatMessage, showDate: Boolean, position: MessageGroupPosition)
}
