package com.synevik.library.ui.screens.chat.adapter.holders

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.synevik.library.R
import com.synevik.library.chat.actions.ChatMessage
import com.synevik.library.chat.adapter.MessageListener
import com.synevik.library.core.options.design.HCChatAreaTheme
import com.synevik.library.helpers.loadPreview
import com.synevik.library.ui.screens.chat.adapter.holders.base.BaseMessageViewHolder

/**
 * A knowledge-base article: its preview and title; a tap opens it.
 */
internal class KbMessageViewHolder(view: View, theme: HCChatAreaTheme, listener: MessageListener) :
    BaseMessageViewHolder(view, theme, listener) {

    private val image: AppCompatImageView = view.findViewById(R.id.hc_image)
    private val text: TextView = view.findViewById(R.id.message_text)

    override fun bindContent(message: ChatMessage) {
        image.loadPreview(message.url)
        text.text = message.fileName ?: message.text
        text.setTextColor(textColor)
        itemView.setOnClickListener {
            listener.onFileOpen(message.url, message.broadcast?.type, message.broadcast?.id)
        }
    }
}
