package com.synevik.library.ui.screens.chat.adapter.holders

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.synevik.library.R
import com.synevik.library.chat.actions.ChatMessage
import com.synevik.library.chat.adapter.MessageListener
import com.synevik.library.core.options.design.HCChatAreaTheme
import com.synevik.library.helpers.gone
import com.synevik.library.ui.screens.chat.adapter.holders.base.BaseMessageViewHolder

/**
 * A file: its name by a download icon; a tap offers to download it.
 */
internal class FileMessageViewHolder(view: View, theme: HCChatAreaTheme, listener: MessageListener) :
    BaseMessageViewHolder(view, theme, listener) {

    private val image: AppCompatImageView = view.findViewById(R.id.hc_image)
    private val text: TextView = view.findViewById(R.id.message_text)

    override fun bindContent(message: ChatMessage) {
        image.gone()
        text.text = message.fileName ?: message.url
        text.setTextColor(color(if (isAgent) theme.incomingFileTextColor else theme.outcomingFileTextColor))
        text.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_hc_file_download, 0, 0, 0)
        text.setOnClickListener { listener.onTextCopy(message.url, message.fileName) }
    }
}
