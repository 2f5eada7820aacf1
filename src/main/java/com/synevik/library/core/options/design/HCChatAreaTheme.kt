/*
 * Collects the resource IDs that color and decorate the chat area, plus an optional branding mode
 * and an avatar sub-theme, into an immutable HCChatAreaTheme. The only way in is build: it creates
 * a Builder, runs the caller's block on it, and calls Builder.build. That method reads every value
 * back through the Builder's getters and passes them by position to the private constructor. Every
 * setter returns the same Builder so calls chain, and any value the block never sets keeps the
 * default on its Builder field.
 */
package com.synevik.library.core.options.design

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.synevik.library.R

/**
 * Apart from the last two, every parameter is a plain Int resource ID, so the compiler cannot
 * catch two IDs swapped in position. Builder.build must list its getters in exactly this order.
 * This order is not the Builder's field order: progressViewsColor, for example, follows
 * timeTextColor here.
 */
class HCChatAreaTheme private constructor(
    @ColorRes val backgroundColor: Int,
    @ColorRes val additionalMessagesBackgroundColor: Int,
    @ColorRes val incomingBubbleColor: Int,
    @ColorRes val outcomingBubbleColor: Int,
    @ColorRes val incomingBubbleTextColor: Int,
    @ColorRes val outcomingBubbleTextColor: Int,
    @ColorRes val incomingBubbleLinkColor: Int,
    @ColorRes val outcomingBubbleLinkColor: Int,
    @ColorRes val systemMessageColor: Int,
    @ColorRes val timeTextColor: Int,
    @ColorRes val progressViewsColor: Int,
    @ColorRes val fabDownBackgroundColor: Int,
    @DrawableRes val fabDownIconRes: Int,
    @DrawableRes val fabDownBatchBackgroundColor: Int,
    @ColorRes val fabDownTextColor: Int,
    @ColorRes val incomingFileTextColor: Int,
    @ColorRes val outcomingFileTextColor: Int,
    @ColorRes val incomingFileIconBackgroundColor: Int,
    @ColorRes val outcomingFileIconBackgroundColor: Int,
    @ColorRes val incomingMarkdownCodeBackgroundColor: Int,
    @ColorRes val outcomingMarkdownCodeBackgroundColor: Int,
    @ColorRes val incomingMarkdownCodeTextColor: Int,
    @ColorRes val outcomingMarkdownCodeTextColor: Int,
    @ColorRes val incomingBlockQuoteColor: Int,
    @ColorRes val outcomingBlockQuoteColor: Int,
    @ColorRes val authorNameColor: Int,
    val branding: Branding?,
    val avatarTheme: HCAvatarTheme?
) {
    /**
     * Two branding modes a caller may pick with setBrandingType; a theme built without that call
     * carries null, meaning neither mode was chosen.
     */
    enum class Branding {
        LIGHT, DARK
    }

    /**
     * Example: build { setOutcomingBubbleColor(R.color.hc_color_white) } makes a new Builder,
     * applies the block, then builds. The result has outcomingBubbleColor hc_color_white, while
     * outcomingBubbleLinkColor keeps its default hc_color_group_chat_text_me_link. A fresh Builder
     * per call means no settings carry over between themes.
     */
    companion object {
        fun build(block: Builder.() -> Unit): HCChatAreaTheme = Builder().apply(block).build()
    }

    /**
     * Mutable staging area for one theme whose fields start at library resource defaults. build
     * can be called more than once, each time producing a new theme from the current values.
     */
    class Builder {

        @ColorRes
        private var backgroundColor: Int = R.color.hc_color_white

        @ColorRes
        private var additionalMessagesBackgroundColor: Int = R.color.hc_color_white

        @ColorRes
        private var incomingBubbleColor: Int = R.color.hc_color_chat_bubble_other

        /**
         * The outgoing bubble and the incoming link color share hc_main_color by default, so
         * changing one through its setter leaves the other on the library color.
         */
        @ColorRes
        private var outcomingBubbleColor: Int = R.color.hc_main_color

        @ColorRes
        private var incomingBubbleTextColor: Int = R.color.hc_color_group_chat_text_other

        @ColorRes
        private var outcomingBubbleTextColor: Int = R.color.hc_color_group_chat_text_me

        @ColorRes
        private var incomingBubbleLinkColor: Int = R.color.hc_main_color

        @ColorRes
        private var outcomingBubbleLinkColor: Int = R.color.hc_color_group_chat_text_me_link

        @ColorRes
        private var systemMessageColor: Int = R.color.hc_color_chats_text_hint

        @ColorRes
        private var timeTextColor: Int = R.color.hc_color_group_chat_text_me_link

        @ColorRes
        private var incomingFileIconBackgroundColor: Int = R.color.hc_color_group_chat_text_me_link

        @ColorRes
        private var outcomingFileIconBackgroundColor: Int = R.color.hc_color_group_chat_text_me_link

        @ColorRes
        private var incomingFileTextColor: Int = R.color.hc_color_group_chat_text_other

        @ColorRes
        private var outcomingFileTextColor: Int = R.color.hc_color_group_chat_text_other

        /**
         * Incoming and outgoing code blocks share the same default background and text colors;
         * only their setters can make them differ.
         */
        @ColorRes
        private var incomingMarkdownCodeBackgroundColor: Int = R.color.hc_color_chats_text_hint

        @ColorRes
        private var outcomingMarkdownCodeBackgroundColor: Int = R.color.hc_color_chats_text_hint

        @ColorRes
        private var incomingMarkdownCodeTextColor: Int = R.color.hc_color_group_chat_text_other

        @ColorRes
        private var outcomingMarkdownCodeTextColor: Int = R.color.hc_color_group_chat_text_other

        @ColorRes
        private var incomingBlockQuoteColor: Int = R.color.hc_color_group_chat_text_other

        @ColorRes
        private var outcomingBlockQuoteColor: Int = R.color.hc_color_group_chat_text_other

        @ColorRes
        private var progressViewsColor: Int = R.color.hc_color_group_chat_text_me_link

        @ColorRes
        private var fabDownBackgroundColor: Int = R.color.hc_main_color

        @DrawableRes
        private var fabDownIconRes: Int = R.drawable.ic_hc_down

        /**
         * Holds a drawable resource and is passed to the constructor parameter named
         * fabDownBatchBackgroundColor, which is also marked DrawableRes; the setter and getter use
         * the Res name.
         */
        @DrawableRes
        private var fabDownBatchBackgroundRes: Int = R.drawable.hc_bg_batch

        @ColorRes
        private var fabDownTextColor: Int = R.color.hc_color_white

        @ColorRes
        private var authorNameColor: Int = R.color.hc_color_group_chat_text_other

        /**
         * Stays null until setBrandingType is called.
         */
        private var branding: Branding? = null

        /**
         * Evaluated once per Builder, so each Builder starts with its own HCAvatarTheme holding
         * the avatar Builder defaults: avatar not visible, text color
         * hc_color_group_chat_text_me_link, no background, default colors on. The built chat theme
         * keeps this same object reference, not a copy. Setting isCustomerAvatarVisible on it
         * later therefore shows through every theme built from this Builder.
         */
        private var avatarTheme: HCAvatarTheme? = HCAvatarTheme.build {}


        fun setBackgroundColor(@ColorRes color: Int) =
            apply { this.backgroundColor = color }

        fun setAdditionalMessagesBackgroundColor(@ColorRes color: Int) =
            apply { this.additionalMessagesBackgroundColor = color }


        fun setIncomingBubbleColor(@ColorRes color: Int) =
            apply { this.incomingBubbleColor = color }


        fun setOutcomingBubbleColor(@ColorRes color: Int) =
            apply { this.outcomingBubbleColor = color }


        fun setIncomingBubbleTextColor(@ColorRes color: Int) =
            apply { this.incomingBubbleTextColor = color }


        fun setOutcomingBubbleTextColor(@ColorRes color: Int) =
            apply { this.outcomingBubbleTextColor = color }


        fun setIncomingBubbleLinkColor(@ColorRes color: Int) =
            apply { this.incomingBubbleLinkColor = color }


        fun setOutcomingBubbleLinkColor(@ColorRes color: Int) =
            apply { this.outcomingBubbleLinkColor = color }


        fun setSystemMessageColor(@ColorRes color: Int) =
            apply { this.systemMessageColor = color }


        fun setTimeTextColor(@ColorRes color: Int) =
            apply { this.timeTextColor = color }


        fun setIncomingFileIconBackgroundColor(@ColorRes color: Int) =
            apply { this.incomingFileIconBackgroundColor = color }


        fun setOutcomingFileIconBackgroundColor(@ColorRes color: Int) =
            apply { this.outcomingFileIconBackgroundColor = color }


        fun setIncomingFileTextColor(@ColorRes color: Int) =
            apply { this.incomingFileTextColor = color }


        fun setOutcomingFileTextColor(@ColorRes color: Int) =
            apply { this.outcomingFileTextColor = color }


        /**
         * The four code setters leave Markdown out of their names; each writes the matching
         * Markdown code field that build reads.
         */
        fun setIncomingCodeBackgroundColor(@ColorRes color: Int) =
            apply { this.incomingMarkdownCodeBackgroundColor = color }


        fun setOutcomingCodeBackgroundColor(@ColorRes color: Int) =
            apply { this.outcomingMarkdownCodeBackgroundColor = color }


        fun setIncomingCodeTextColor(@ColorRes color: Int) =
            apply { this.incomingMarkdownCodeTextColor = color }


        fun setOutcomingCodeTextColor(@ColorRes color: Int) =
            apply { this.outcomingMarkdownCodeTextColor = color }


        fun setIncomingBlockQuoteColor(@ColorRes color: Int) =
            apply { this.incomingBlockQuoteColor = color }


        fun setOutcomingBlockQuoteColor(@ColorRes color: Int) =
            apply { this.outcomingBlockQuoteColor = color }


        fun setProgressViewsColor(@ColorRes color: Int) =
            apply { this.progressViewsColor = color }


        fun setFabDownBackgroundColor(@ColorRes color: Int) =
            apply { this.fabDownBackgroundColor = color }

        /**
         * Accepts any value, including null, ignores it and returns this Builder unchanged, so
         * calls compile and chain but change nothing. The warning level only flags call sites, and
         * the ReplaceWith hint lets an IDE rewrite them to setFabDownBackgroundColor(color).
         */
        @Deprecated(
            message = "Unused after design changes",
            replaceWith = ReplaceWith("setFabDownBackgroundColor(color)"),
            level = DeprecationLevel.WARNING
        )
        fun setFabDownBackgroundRes(any: Any?) = this

        /**
         * Writes fabDownIconRes even though the setter name leaves out Down.
         */
        fun setFabIconRes(@DrawableRes res: Int) =
            apply { this.fabDownIconRes = res }

        fun setFabDownBatchBackgroundRes(@DrawableRes res: Int) =
            apply { this.fabDownBatchBackgroundRes = res }

        fun setFabDownTextColor(@ColorRes color: Int) =
            apply { this.fabDownTextColor = color }

        fun setAuthorNameColor(@ColorRes color: Int) =
            apply { this.authorNameColor = color }

        /**
         * Takes a non-null Branding, so it can switch between LIGHT and DARK but cannot clear an
         * earlier choice back to null.
         */
        fun setBrandingType(branding: Branding) =
            apply { this.branding = branding }

        /**
         * Passing null drops the avatar sub-theme entirely, and the built theme then carries null
         * for it.
         */
        fun setAvatarTheme(theme: HCAvatarTheme?) =
            apply { this.avatarTheme = theme }

        /**
         * Reads each value through its getter rather than the field and passes it by position.
         * Each call returns a new HCChatAreaTheme.
         */
        fun build(): HCChatAreaTheme =
            HCChatAreaTheme(
                getBackgroundColor(),
                getAdditionalMessagesBackgroundColor(),
                getIncomingBubbleColor(),
                getOutcomingBubbleColor(),
                getIncomingBubbleTextColor(),
                getOutcomingBubbleTextColor(),
                getIncomingBubbleLinkColor(),
                getOutcomingBubbleLinkColor(),
                getSystemMessageColor(),
                getTimeTextColor(),
                getProgressViewsColor(),
                getFabDownBackgroundColor(),
                getFabDownIconRes(),
                getFabDownBatchBackgroundRes(),
                getFabDownTextColor(),
                getIncomingFileTextColor(),
                getOutcomingFileTextColor(),
                getIncomingFileIconBackgroundColor(),
                getOutcomingFileIconBackgroundColor(),
                getIncomingMarkdownCodeBackgroundColor(),
                getOutcomingMarkdownCodeBackgroundColor(),
                getIncomingMarkdownCodeTextColor(),
                getOutcomingMarkdownCodeTextColor(),
                getIncomingBlockQuoteColor(),
                getOutcomingBlockQuoteColor(),
                getAuthorNameColor(),
                getBranding(),
                getAvatarTheme(),
            )

        /**
         * Getters return the staged values, which match an already built theme only until a setter
         * is called again.
         */
        @ColorRes
        fun getBackgroundColor(): Int = backgroundColor

        @ColorRes
        fun getAdditionalMessagesBackgroundColor(): Int = additionalMessagesBackgroundColor

        @ColorRes
        fun getIncomingBubbleColor(): Int = incomingBubbleColor

        @ColorRes
        fun getOutcomingBubbleColor(): Int = outcomingBubbleColor

        @ColorRes
        fun getIncomingBubbleTextColor(): Int = incomingBubbleTextColor

        @ColorRes
        fun getOutcomingBubbleTextColor(): Int = outcomingBubbleTextColor

        @ColorRes
        fun getIncomingBubbleLinkColor(): Int = incomingBubbleLinkColor

        @ColorRes
        fun getOutcomingBubbleLinkColor(): Int = outcomingBubbleLinkColor

        @ColorRes
        fun getSystemMessageColor(): Int = systemMessageColor

        @ColorRes
        fun getTimeTextColor(): Int = timeTextColor

        @ColorRes
        fun getIncomingFileIconBackgroundColor(): Int = incomingFileIconBackgroundColor

        @ColorRes
        fun getOutcomingFileIconBackgroundColor(): Int = outcomingFileIconBackgroundColor

        @ColorRes
        fun getIncomingFileTextColor(): Int = incomingFileTextColor

        @ColorRes
        fun getOutcomingFileTextColor(): Int = outcomingFileTextColor

        @ColorRes
        fun getIncomingMarkdownCodeBackgroundColor(): Int = incomingMarkdownCodeBackgroundColor

        @ColorRes
        fun getOutcomingMarkdownCodeBackgroundColor(): Int = outcomingMarkdownCodeBackgroundColor

        @ColorRes
        fun getIncomingMarkdownCodeTextColor(): Int = incomingMarkdownCodeTextColor

        @ColorRes
        fun getOutcomingMarkdownCodeTextColor(): Int = outcomingMarkdownCodeTextColor

        @ColorRes
        fun getIncomingBlockQuoteColor(): Int = incomingBlockQuoteColor

        @ColorRes
        fun getOutcomingBlockQuoteColor(): Int = outcomingBlockQuoteColor

        @ColorRes
        fun getProgressViewsColor(): Int = progressViewsColor

        @ColorRes
        fun getFabDownBackgroundColor(): Int = fabDownBackgroundColor

        @DrawableRes
        fun getFabDownIconRes(): Int = fabDownIconRes

        @DrawableRes
        fun getFabDownBatchBackgroundRes(): Int = fabDownBatchBackgroundRes

        @ColorRes
        fun getFabDownTextColor(): Int = fabDownTextColor

        @ColorRes
        fun getAuthorNameColor(): Int = authorNameColor

        /**
         * Null when setBrandingType was never called on this Builder.
         */
        fun getBranding(): Branding? = branding

        /**
         * Null only after setAvatarTheme(null); otherwise the default instance or the one
         * supplied.
         */
        fun getAvatarTheme(): HCAvatarTheme? = avatarTheme
    }
}
