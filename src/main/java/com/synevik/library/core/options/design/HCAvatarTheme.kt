/*
 * Holds avatar display settings for a chat theme, built only through the DSL in the companion.
 * build runs the caller's block on a fresh Builder, then Builder.build reads each value back
 * through its getters into the private constructor.
 */
package com.synevik.library.core.options.design

import androidx.annotation.ColorRes
import com.synevik.library.R

/**
 * isCustomerAvatarVisible is the only var, so it can change on a built instance; the other values
 * are fixed at build time.
 */
class HCAvatarTheme private constructor(
    var isCustomerAvatarVisible: Boolean,
    @ColorRes val avatarPlaceholderTextColor: Int?,
    @ColorRes val avatarPlaceholderBackgroundColor: Int?,
    val useDefaultAvatarColors: Boolean,
) {

    companion object {
        fun build(block: Builder.() -> Unit): HCAvatarTheme =
            Builder().apply(block).build()
    }

    class Builder {

        /**
         * A val with no setter, so every theme built here starts with the avatar not visible.
         */
        private val customerAvatarVisible: Boolean = false

        /**
         * Non-null here although the built property is Int?, so a theme from this Builder always
         * carries a text color.
         */
        @ColorRes
        private var placeholderTextColor: Int = R.color.hc_color_group_chat_text_me_link

        /**
         * Null by default and passed through as null when no background color is set.
         */
        @ColorRes
        private var placeholderBackgroundColor: Int? = null

        private var useDefaultAvatarColors: Boolean = true

        fun setPlaceholderTextColor(@ColorRes color: Int) =
            apply { this.placeholderTextColor = color }

        fun setPlaceholderBackgroundColor(@ColorRes color: Int) =
            apply { this.placeholderBackgroundColor = color }


        fun setUseDefaultAvatarColors(useDefaultAvatarColors: Boolean) =
            apply { this.useDefaultAvatarColors = useDefaultAvatarColors }

        fun build(): HCAvatarTheme =
            HCAvatarTheme(
                isCustomerAvatarVisible(),
                getAvatarPlaceholderTextColor(),
                getAvatarPlaceholderBackgroundColor(),
                getUseDefaultAvatarColors(),
            )

        fun isCustomerAvatarVisible(): Boolean = customerAvatarVisible

        @ColorRes
        fun getAvatarPlaceholderTextColor(): Int = placeholderTextColor

        @ColorRes
        fun getAvatarPlaceholderBackgroundColor(): Int? = placeholderBackgroundColor

        fun getUseDefaultAvatarColors(): Boolean = useDefaultAvatarColors
    }
}
