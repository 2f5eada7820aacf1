package com.synevik.library.core.options.design

import androidx.annotation.ColorRes

/**
 * The chat toolbar: its background (resource id; null takes the theme's main color) and its agents'
 * avatars.
 */
class HCToolbarAreaTheme(
    @ColorRes val backgroundColor: Int? = null,
    val avatarTheme: HCAvatarTheme? = null
)
