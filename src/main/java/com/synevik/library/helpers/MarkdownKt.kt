package com.synevik.library.helpers

import android.widget.TextView
import androidx.core.graphics.ColorUtils
import com.synevik.library.chat.markdown.MarkdownColors
import com.synevik.library.emoji.EmojiManager
import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.Markwon
import io.noties.markwon.core.MarkwonTheme

/**
 * Shows [markdown] rendered, its :shortcode: emojis replaced, links, code and quotes in [colors]
 * (code on a faint background of its color).
 */
fun TextView.setMarkdownText(colors: MarkdownColors, markdown: String) {
    val markwon = Markwon.builder(context)
        .usePlugin(object : AbstractMarkwonPlugin() {
            override fun configureTheme(builder: MarkwonTheme.Builder) {
                builder.linkColor(context.color(colors.linkColor))
                    .codeTextColor(context.color(colors.codeColor))
                    .codeBackgroundColor(ColorUtils.setAlphaComponent(context.color(colors.codeBgColor), 31))
                    .blockQuoteColor(context.color(colors.quoteBlockColor))
            }
        })
        .build()
    markwon.setMarkdown(this, EmojiManager.replaceShortcodes(markdown)!!)
}
