/*
 * Holds four color resource ids for markdown styling: links, inline code text, code background and
 * quote blocks. Instances are made only through MarkdownColorsBuilder, whose fluent setters each
 * return the builder so calls can chain before build copies the current values into a new object.
 */
package com.synevik.library.chat.markdown

import androidx.annotation.ColorRes
import com.synevik.library.R

class MarkdownColors private constructor(
    @ColorRes val linkColor: Int,
    @ColorRes val codeColor: Int,
    @ColorRes val codeBgColor: Int,
    @ColorRes val quoteBlockColor: Int
){

    private constructor(builder: MarkdownColorsBuilder) : this(
        builder.linkColor,
        builder.codeColor,
        builder.codeBgColor,
        builder.quoteBlockColor
    )

    companion object MarkdownColorsCompanion {


    }

    class MarkdownColorsBuilder {

        /**
         * All four defaults point to the same color resource, so any color not set explicitly
         * shares it with the others; setters are private, so values change only through the set
         * methods below.
         */
        @ColorRes var linkColor: Int = R.color.hc_color_group_chat_text_me_link
            private set
        @ColorRes var codeColor: Int = R.color.hc_color_group_chat_text_me_link
            private set
        @ColorRes var codeBgColor: Int = R.color.hc_color_group_chat_text_me_link
            private set
        @ColorRes var quoteBlockColor: Int = R.color.hc_color_group_chat_text_me_link
            private set

        fun setLinkColor(@ColorRes color: Int): MarkdownColorsBuilder {
            this.linkColor = color
            return this
        }

        fun setCodeColor(@ColorRes color: Int): MarkdownColorsBuilder {
            this.codeColor = color
            return this
        }

        fun setCodeBgColor(@ColorRes color: Int): MarkdownColorsBuilder {
            this.codeBgColor = color
            return this
        }

        fun setQuoteBlockColor(@ColorRes color: Int): MarkdownColorsBuilder {
            this.quoteBlockColor = color
            return this
        }

        fun build(): MarkdownColors = MarkdownColors(this)

    }


}
