package com.synevik.library.ui.screens.chat.adapter.holders

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.synevik.library.R
import com.synevik.library.chat.actions.ChatMessage
import com.synevik.library.chat.adapter.MessageListener
import com.synevik.library.chat.format.ChatEventFormatter
import com.synevik.library.core.options.design.HCChatAreaTheme

/**
 * A line about the chat itself: its status changed, it was rated, a rating was asked for.
 */
internal class SystemMessageViewHolder(
    view: View,
    private val theme: HCChatAreaTheme,
    private val listener: MessageListener
) : RecyclerView.ViewHolder(view) {

    private val text: TextView = view.findViewById(R.id.message_text)

    fun bind(message: ChatMessage) {
        val participant = listener.getMessageById(message.author?.id)
        text.text = ChatEventFormatter.buildMessageText(itemView.context, message, null, participant) ?: message.text
        text.setTextColor(ContextCompat.getColor(itemView.context, theme.systemMessageColor))
    }
}
