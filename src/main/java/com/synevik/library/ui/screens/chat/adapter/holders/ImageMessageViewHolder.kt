package com.synevik.library.ui.screens.chat.adapter.holders

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.synevik.library.R
import com.synevik.library.chat.actions.ChatMessage
import com.synevik.library.chat.adapter.MessageListener
import com.synevik.library.core.options.design.HCChatAreaTheme
import com.synevik.library.helpers.gone
import com.synevik.library.helpers.loadPreview
import com.synevik.library.helpers.visible
import com.synevik.library.ui.screens.chat.adapter.holders.base.BaseMessageViewHolder

/**
 * A picture; a tap opens it full size.
 */
internal class ImageMessageViewHolder(view: View, theme: HCChatAreaTheme, listener: MessageListener) :
    BaseMessageViewHolder(view, theme, listener) {

    private val image: AppCompatImageView = view.findViewById(R.id.hc_image)
    private val text: TextView = view.findViewById(R.id.message_text)

    override fun bindContent(message: ChatMessage) {
        text.gone()
        image.visible()
        image.loadPreview(message.previewUrl ?: message.url)
        image.setOnClickListener { listener.onMessageAction(message.authorName, message.url, message) }
    }
}
