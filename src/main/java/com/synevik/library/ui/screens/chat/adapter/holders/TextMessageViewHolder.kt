package com.synevik.library.ui.screens.chat.adapter.holders

import android.util.Patterns
import android.view.View
import android.widget.TextView
import com.synevik.library.R
import com.synevik.library.chat.actions.ChatMessage
import com.synevik.library.chat.adapter.MessageListener
import com.synevik.library.chat.markdown.MarkdownColors
import com.synevik.library.chat.markdown.PatternLinkifier
import com.synevik.library.helpers.color
import com.synevik.library.core.options.design.HCChatAreaTheme
import com.synevik.library.helpers.setMarkdownText
import com.synevik.library.ui.screens.chat.adapter.holders.base.BaseMessageViewHolder

/**
 * A text message, its markdown rendered, links in the side's link color.
 */
internal class TextMessageViewHolder(view: View, theme: HCChatAreaTheme, listener: MessageListener) :
    BaseMessageViewHolder(view, theme, listener) {

    private val text: TextView = view.findViewById(R.id.message_text)

    override fun bindContent(message: ChatMessage) {
        text.setTextColor(textColor)
        val link = if (isAgent) theme.incomingBubbleLinkColor else theme.outcomingBubbleLinkColor
        val colors = MarkdownColors.MarkdownColorsBuilder()
            .setLinkColor(link)
            .setCodeColor(if (isAgent) theme.incomingMarkdownCodeTextColor else theme.outcomingMarkdownCodeTextColor)
            .setCodeBgColor(if (isAgent) theme.incomingMarkdownCodeBackgroundColor else theme.outcomingMarkdownCodeBackgroundColor)
            .setQuoteBlockColor(if (isAgent) theme.incomingBlockQuoteColor else theme.outcomingBlockQuoteColor)
            .build()
        text.setMarkdownText(colors, message.text)
        // Web addresses become links; a tap opens one and is reported, with the message's broadcast
        PatternLinkifier().addColorRule(Patterns.WEB_URL, text.context.color(link)) { url ->
            listener.onAttachmentClick(url, message.broadcast?.type, message.broadcast?.id)
        }.applyTo(text)
        text.setOnLongClickListener {
            listener.onLongClick(null, message, message.text)
            true
        }
    }
}
