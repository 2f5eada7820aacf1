/*
 * Describes the pre-chat screen's colors and drawables as resource IDs. As a data class with a
 * public constructor, it can be created directly with all seven values. It can also come from the
 * Builder, which starts from library defaults and builds through a private constructor taking the
 * Builder. Being a data class also gives it value equality and copy over those seven fields.
 */
package com.synevik.library.core.options.design

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.synevik.library.R

/**
 * backgroundColor is nullable, but the Builder always supplies a non-null default, so null can
 * only come from this constructor or copy.
 */
data class HCPreChatTheme(
    @ColorRes val backgroundColor: Int?,
    @DrawableRes val buttonContinueBackgroundSelector: Int,
    @ColorRes val inputFieldTextColor: Int,
    @DrawableRes val inputFieldBackgroundDrawableRes: Int,
    @ColorRes val inputFieldTextHintColor: Int,
    @ColorRes val messageBackgroundColor: Int,
    @ColorRes val messageTextColor: Int,
) {

    /**
     * Maps buttonBackgroundSelector onto buttonContinueBackgroundSelector; every other name
     * matches one to one.
     */
    private constructor(builder: Builder) : this(
        backgroundColor = builder.backgroundColor,
        buttonContinueBackgroundSelector = builder.buttonBackgroundSelector,
        inputFieldTextColor = builder.inputFieldTextColor,
        inputFieldBackgroundDrawableRes = builder.inputFieldBackgroundDrawableRes,
        inputFieldTextHintColor = builder.inputFieldTextHintColor,
        messageBackgroundColor = builder.messageBackgroundColor,
        messageTextColor = builder.messageTextColor,
    )

    class Builder {

        @ColorRes
        var backgroundColor: Int = R.color.hc_color_white
            private set

        // Uses the same default selector resource as the message area's send button.
        @DrawableRes
        var buttonBackgroundSelector: Int = R.drawable.bg_hc_selector_btn_send
            private set

        @ColorRes
        var inputFieldTextColor: Int = R.color.hc_color_chats_text
            private set

        @ColorRes
        var inputFieldTextHintColor: Int = R.color.hc_color_chats_text
            private set

        @ColorRes
        var messageBackgroundColor: Int = R.color.hc_color_white
            private set

        @ColorRes
        var messageTextColor: Int = R.color.hc_color_chats_text
            private set

        @DrawableRes
        var inputFieldBackgroundDrawableRes: Int = R.drawable.bg_hc_chat_field
            private set

        /* ---------------------------- Setters ----------------------------*/

        fun setBackgroundColor(@ColorRes color: Int) = apply {
            backgroundColor = color
        }

        fun setButtonContinueBackgroundSelector(@DrawableRes selector: Int) = apply {
            buttonBackgroundSelector = selector
        }

        fun setInputFieldBackgroundDrawableRes(@DrawableRes resource: Int) = apply {
            inputFieldBackgroundDrawableRes = resource
        }

        fun setInputFieldTextColor(@ColorRes color: Int) = apply {
            inputFieldTextColor = color
        }

        fun setInputFieldTextHintColor(@ColorRes color: Int) = apply {
            inputFieldTextHintColor = color
        }

        fun setMessageBackgroundColor(@ColorRes color: Int) = apply {
            messageBackgroundColor = color
        }

        fun setMessageTextColor(@ColorRes color: Int) = apply {
            messageTextColor = color
        }

        // Returns a new theme on each call; the Builder keeps its values for any later build.
        fun build() = HCPreChatTheme(this)
    }

    companion object {
        /**
         * Runs block on a fresh Builder and then builds. For example, build {
         * setMessageTextColor(c) } changes only messageTextColor.
         */
        fun build(block: Builder.() -> Unit): HCPreChatTheme {
            return Builder().apply(block).build()
        }
    }
}
