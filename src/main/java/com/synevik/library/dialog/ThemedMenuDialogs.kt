/*
 * Opens a BottomMenu styled either from an HCTheme or from explicit colors and fonts. All three
 * functions do nothing when the context is null. showThemedMenu resolves the theme values and
 * delegates to showMenuWithColors, which sets the summary color and typeface. showMenuFromTheme
 * builds the menu itself and sets the title color and typeface instead.
 */
package com.synevik.library.dialog

import android.content.Context
import android.graphics.Typeface

import androidx.annotation.ColorRes
import androidx.core.content.res.ResourcesCompat

import com.synevik.library.R
import com.synevik.library.bottommenu.BottomMenu
import com.synevik.library.core.options.design.HCTheme

internal fun showThemedMenu(context: Context?, menuData: BottomMenu.MenuData, theme: HCTheme, listener: BottomMenu.MenuActionListener) {
    context?.let {
        // Icons use the theme's main color only when the theme reports a custom one. Otherwise
        // they use the message area's menu icon color.
        val mainColor = if (theme.usesCustomMainColor()) {
            theme.mainColor
        } else {
            theme.messageArea.messageMenuIconColor
        }
        showMenuWithColors(
                it, menuData,
                theme.messageArea.messageMenuSummaryTextColor,
                theme.messageArea.messageMenuTextColor,
                mainColor,
                theme.messageArea.messageMenuBackgroundColor,
                ResourcesCompat.getFont(it, R.font.avenir_regular),
                ResourcesCompat.getFont(it, R.font.avenir_demi),
                listener)
    }
}

internal fun showMenuFromTheme(context: Context?, menuData: BottomMenu.MenuData, theme: HCTheme, listener: BottomMenu.MenuActionListener) {
    context?.let {
        val mainColor = if (theme.usesCustomMainColor()) {
            theme.mainColor
        } else {
            theme.messageArea.messageMenuIconColor
        }
        // The regular font is for items and the demi font is for the title.
        // ResourcesCompat.getFont may return null, which is passed on unchanged.
        val font = ResourcesCompat.getFont(it, R.font.avenir_regular)
        val boldFont = ResourcesCompat.getFont(it, R.font.avenir_demi)
        BottomMenu.Builder(it).apply {
            setMenu(menuData)
            setTitleTextColor(theme.messageArea.messageMenuSummaryTextColor)
            setItemTextColor(theme.messageArea.messageMenuTextColor)
            setIconColor(mainColor)
            setBackgroundColor(theme.messageArea.messageMenuBackgroundColor)
            setTypeface(font)
            setTitleTypeface(boldFont)
            setListener(listener)
            build().show()
        }
    }
}

/**
 * Builds and shows the menu right away with the given colors and fonts, and hands the listener to
 * the builder.
 */
internal fun showMenuWithColors(
        context: Context?,
        menuData: BottomMenu.MenuData,
        @ColorRes title: Int,
        @ColorRes content: Int,
        @ColorRes icon: Int,
        @ColorRes background: Int,
        font: Typeface?,
        boldFont: Typeface?,
        listener1: BottomMenu.MenuActionListener
) {
    context?.let {
        BottomMenu.Builder(it).apply {
            setMenu(menuData)
            setSummaryTextColor(title)
            setItemTextColor(content)
            setIconColor(icon)
            setBackgroundColor(background)
            setTypeface(font)
            setSummaryTypeface(boldFont)
            setListener(listener1)
            build().show()
        }
    }
}
