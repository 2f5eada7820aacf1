/*
 * Picks a black or white foreground for a background color by comparing its luminance to a fixed
 * threshold, and parses color strings without throwing.
 */
package com.synevik.library.helpers

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils

@ColorInt
fun getContrastTextColor(@ColorInt color: Int): Int =
    if (isLightColor(color))
        Color.BLACK
    else
        Color.WHITE

@ColorInt
fun getSecondaryContrastColor(@ColorInt color: Int): Int =
    getColorForBackground(isLightColor(color))

fun isLightColor(@ColorInt color: Int): Boolean =
    ColorUtils.calculateLuminance(color) > 0.54

@ColorInt
private fun getColorForBackground(isLight: Boolean): Int {
    // Light backgrounds get black with partial alpha, and dark ones get opaque white.
    val alpha = if (isLight) 221 else 255
    val rgb = if (isLight) Color.BLACK else Color.WHITE
    return ColorUtils.setAlphaComponent(rgb, alpha)
}

@ColorInt
fun parseColorOrNull(string: String): Int? = try {
    Color.parseColor(string)
} catch (ignore: Exception) {
    // Any parse failure yields null.
    null
}
