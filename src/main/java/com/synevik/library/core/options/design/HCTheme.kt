package com.synevik.library.core.options.design

import androidx.annotation.ColorRes
import com.synevik.library.R

/**
 * The chat's whole look, one theme per screen area. Colors are resource ids, resolved against a
 * Context where they are drawn. A theme built with a main color paints the chat's accents with it
 * (usesCustomMainColor); the default theme keeps each area's own colors.
 */
class HCTheme private constructor(
    @ColorRes val mainColor: Int,
    private val customMainColor: Boolean,
    val shouldPaintIconsAutomatically: Boolean,
    val chatArea: HCChatAreaTheme,
    val messageArea: HCMessageAreaTheme,
    val preChatTheme: HCPreChatTheme,
    val notifications: HCNotificationsTheme,
    val systemAlerts: HCSystemAlertsTheme,
    val toolbarArea: HCToolbarAreaTheme
) {

    fun usesCustomMainColor() = customMainColor

    enum class Type {
        DEFAULT
    }

    class Builder private constructor(
        @ColorRes private val mainColor: Int,
        private val customMainColor: Boolean,
        private val shouldPaintIconsAutomatically: Boolean
    ) {
        private var chatArea: HCChatAreaTheme = HCChatAreaTheme.Builder().build()
        private var messageArea: HCMessageAreaTheme = HCMessageAreaTheme.Builder().build()
        private var preChatTheme: HCPreChatTheme = HCPreChatTheme.Builder().build()
        private var notifications: HCNotificationsTheme = HCNotificationsTheme.Builder().build()
        private var systemAlerts: HCSystemAlertsTheme = HCSystemAlertsTheme()
        private var toolbarArea: HCToolbarAreaTheme = HCToolbarAreaTheme()

        /** The library's own colors. */
        constructor(type: Type) : this(R.color.hc_main_color, false, false)

        /** The chat's accents in [mainColor]; icons painted to match when [shouldPaintIconsAutomatically]. */
        constructor(@ColorRes mainColor: Int, shouldPaintIconsAutomatically: Boolean) :
                this(mainColor, true, shouldPaintIconsAutomatically)

        fun setChatAreaTheme(theme: HCChatAreaTheme) = apply { chatArea = theme }

        fun setMessageAreaTheme(theme: HCMessageAreaTheme) = apply { messageArea = theme }

        fun setPreChatTheme(theme: HCPreChatTheme) = apply { preChatTheme = theme }

        fun setNotificationsTheme(theme: HCNotificationsTheme) = apply { notifications = theme }

        fun setSystemAlertsTheme(theme: HCSystemAlertsTheme) = apply { systemAlerts = theme }

        fun setToolbarAreaTheme(theme: HCToolbarAreaTheme) = apply { toolbarArea = theme }

        fun build() = HCTheme(
            mainColor, customMainColor, shouldPaintIconsAutomatically, chatArea, messageArea,
            preChatTheme, notifications, systemAlerts, toolbarArea
        )
    }
}
