/*
 * Describes the look of the message input area as Android color and drawable resource IDs, put
 * together through the nested Builder. The Builder starts from library defaults. Each setter
 * changes one value and returns the same Builder for chaining, and build() passes it to a private
 * constructor that copies every value into the read-only theme. The companion build runs a
 * configuration block on a fresh Builder, so a caller only sets what differs from the defaults.
 * Two setters take a value but store nothing.
 */
package com.synevik.library.core.options.design

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.synevik.library.R
import kotlin.DeprecationLevel
import kotlin.ReplaceWith

class HCMessageAreaTheme private constructor(
    val buttonType: ButtonType,
    @ColorRes val buttonTextColor: Int,
    @DrawableRes val backgroundDrawableRes: Int?,
    @ColorRes val backgroundColor: Int,
    @DrawableRes val buttonSendBackgroundSelector: Int,
    @DrawableRes val buttonIcon: Int?,
    @DrawableRes val attachmentsIcon: Int,
    @ColorRes val inputFieldTextColor: Int,
    @ColorRes val inputFieldTextHintColor: Int,
    @ColorRes val messageMenuBackgroundColor: Int,
    @ColorRes val messageMenuTextColor: Int,
    @ColorRes val messageMenuIconColor: Int,
    @ColorRes val messageMenuSummaryTextColor: Int,
    @ColorRes val outlineColor: Int,
) {

    /**
     * Copies the Builder field by field. Two names differ between them: buttonBackgroundSelector
     * becomes buttonSendBackgroundSelector, and inputOutlineColor becomes outlineColor.
     */
    private constructor(builder: Builder) : this(
        buttonType = builder.buttonType,
        buttonTextColor = builder.buttonTextColor,
        backgroundDrawableRes = builder.backgroundDrawableRes,
        backgroundColor = builder.backgroundColor,
        buttonSendBackgroundSelector = builder.buttonBackgroundSelector,
        buttonIcon = builder.buttonIcon,
        attachmentsIcon = builder.attachmentsIcon,
        inputFieldTextColor = builder.inputFieldTextColor,
        inputFieldTextHintColor = builder.inputFieldTextHintColor,
        messageMenuBackgroundColor = builder.messageMenuBackgroundColor,
        messageMenuTextColor = builder.messageMenuTextColor,
        messageMenuIconColor = builder.messageMenuIconColor,
        messageMenuSummaryTextColor = builder.messageMenuSummaryTextColor,
        outlineColor = builder.inputOutlineColor
    )

    /**
     * Properties have private setters, so they change only through the set methods below. The same
     * instance can build more than once, and each build() copies its current values into a new
     * theme.
     */
    class Builder {

        // Stays ICON unless setButtonType is called.
        var buttonType: ButtonType = ButtonType.ICON
            private set

        // Stays 0 unless setButtonTextColorStateList is called, because the deprecated
        // setButtonTextColor never writes it.
        @DrawableRes
        var buttonTextColor: Int = 0
            private set

        // Null by default, so the theme carries null until setBackgroundDrawableRes is called,
        // while backgroundColor always has a resource.
        @DrawableRes
        var backgroundDrawableRes: Int? = null
            private set

        @ColorRes
        var backgroundColor: Int = R.color.hc_color_white
            private set

        @DrawableRes
        var buttonBackgroundSelector: Int = R.drawable.bg_hc_selector_btn_send
            private set

        // Non-null here even though the theme field is nullable, so every theme built through this
        // Builder carries an icon resource.
        @DrawableRes
        var buttonIcon: Int = R.drawable.ic_hc_send
            private set

        @DrawableRes
        var attachmentsIcon: Int = R.drawable.ic_hc_attach_file
            private set

        @ColorRes
        var inputFieldTextColor: Int = R.color.hc_color_chats_text
            private set

        @ColorRes
        var inputFieldTextHintColor: Int = R.color.hc_color_chats_text
            private set

        @ColorRes
        var messageMenuBackgroundColor: Int = R.color.hc_color_white
            private set

        @ColorRes
        var messageMenuIconColor: Int = R.color.hc_main_color
            private set

        @ColorRes
        var messageMenuTextColor: Int = R.color.hc_color_chats_text
            private set

        @ColorRes
        var messageMenuSummaryTextColor: Int = R.color.hc_color_chats_text
            private set

        @ColorRes
        var inputOutlineColor: Int = R.color.hc_dialog_divider
            private set

        /* ---------------------------- Setters ----------------------------*/

        fun setButtonType(type: ButtonType) = apply {
            buttonType = type
        }

        fun setBackgroundDrawableRes(@DrawableRes resource: Int) = apply {
            this.backgroundDrawableRes = resource
        }

        fun setBackgroundColor(@ColorRes color: Int) = apply {
            this.backgroundColor = color
        }

        fun setButtonIcon(@DrawableRes resource: Int) = apply {
            buttonIcon = resource
        }

        fun setButtonSendBackgroundSelector(@DrawableRes resource: Int) = apply {
            this.buttonBackgroundSelector = resource
        }

        @Deprecated(
            level = DeprecationLevel.WARNING,
            message = "Unused after design changes",
            replaceWith = ReplaceWith("setButtonTextColorStateList(resource)")
        )
        // Returns the Builder unchanged and drops the resource, so buttonTextColor keeps whatever
        // it held before.
        fun setButtonTextColor(@DrawableRes resource: Int) = apply {
            //ignored
        }

        // Writes buttonTextColor, which is the value the deprecated setButtonTextColor points
        // callers to.
        fun setButtonTextColorStateList(@DrawableRes resource: Int) = apply {
            this.buttonTextColor = resource
        }

        fun setMessageMenuTextColor(@ColorRes color: Int) = apply {
            messageMenuTextColor = color
        }

        fun setMessageMenuSummaryTextColor(@ColorRes color: Int) = apply {
            messageMenuSummaryTextColor = color
        }

        fun setMessageMenuBackgroundColor(@ColorRes color: Int) = apply {
            messageMenuBackgroundColor = color
        }

        fun setMessageMenuIconColor(@ColorRes color: Int) = apply {
            messageMenuIconColor = color
        }

        fun setInputFieldTextHintColor(@ColorRes color: Int) = apply {
            this.inputFieldTextHintColor = color
        }

        fun setInputFieldTextColor(@ColorRes color: Int) = apply {
            this.inputFieldTextColor = color
        }

        fun setAttachmentsIcon(@DrawableRes resource: Int) = apply {
            attachmentsIcon = resource
        }

        fun setInputOutlineColor(@ColorRes color: Int) = apply {
            inputOutlineColor = color
        }

        /* ---------------------------- Deprecated Setters ----------------------------*/

        @Deprecated(message = "Not using anymore")
        fun setInputFieldBackgroundDrawableRes(@DrawableRes resource: Int) = apply {
            //Ignored
        }

        // Builds a new theme from the current values. For example,
        // Builder().setButtonType(ButtonType.TEXT).build() gives TEXT with every other field at
        // its default.
        fun build(): HCMessageAreaTheme = HCMessageAreaTheme(this)
    }

    enum class ButtonType {
        TEXT,
        ICON
    }

    companion object {
        /**
         * Creates a fresh Builder, runs block with it as receiver, then builds. For example, build
         * { setInputOutlineColor(c) } changes only outlineColor and leaves the other thirteen
         * values at their defaults.
         */
        fun build(block: Builder.() -> Unit): HCMessageAreaTheme {
            return Builder().apply(block).build()
        }
    }
}
