/*
 * Holds notification appearance settings, put together by the nested Builder. Its setters each
 * change one value and return the Builder, and build() hands it to a private constructor that
 * copies every value. The companion build applies a configuration block to a fresh Builder.
 */
package com.synevik.library.core.options.design

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.synevik.library.R

class HCNotificationsTheme private constructor(
    val channelTitle: String?,
    @StringRes val channelTitleRes: Int?,
    @DrawableRes val smallIcon: Int,
    val messagesCounterEnabled: Boolean,
    @ColorInt val color: Int?,
    val avatarTheme: HCAvatarTheme?
) {

    private constructor(builder: Builder) : this(
        channelTitle = builder.channelTitle,
        channelTitleRes = builder.channelTitleRes,
        smallIcon = builder.smallIcon,
        messagesCounterEnabled = builder.messagesCounterEnabled,
        color = builder.color,
        avatarTheme = builder.avatarTheme
    )

    /**
     * The channel title text and its string resource are separate fields and may both be set; the
     * theme stores both exactly as given.
     */
    class Builder {
        var channelTitle: String? = null
            private set

        @StringRes
        var channelTitleRes: Int? = null
            private set

        @DrawableRes
        var smallIcon: Int = R.drawable.hc_logo
            private set

        var avatarTheme: HCAvatarTheme? = null
            private set

        // On by default, so only setMessagesCounterEnabled(false) turns it off.
        var messagesCounterEnabled: Boolean = true
            private set

        // Unlike the colors in the other themes, this holds a packed color value rather than a
        // resource ID, and it stays null until setColor is called.
        @ColorInt
        var color: Int? = null
            private set


        // Accepts null, so an avatar theme set earlier can be cleared again.
        fun setAvatarTheme(avatarTheme: HCAvatarTheme?) = apply {
            this.avatarTheme = avatarTheme
        }

        fun setChannelTitle(title: String) = apply {
            channelTitle = title
        }

        fun setChannelTitleRes(@StringRes resource: Int) = apply {
            channelTitleRes = resource
        }

        fun setSmallIconRes(@DrawableRes resource: Int) = apply {
            smallIcon = resource
        }

        fun setColor(@ColorInt color: Int) = apply {
            this.color = color
        }

        fun setMessagesCounterEnabled(enabled: Boolean) = apply {
            messagesCounterEnabled = enabled
        }

        fun build(): HCNotificationsTheme = HCNotificationsTheme(this)
    }

    companion object {
        fun build(block: Builder.() -> Unit): HCNotificationsTheme {
            return Builder().apply(block).build()
        }
    }
}
