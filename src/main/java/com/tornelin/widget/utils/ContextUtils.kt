/*
 * Context extensions that read a theme attribute and convert dp to pixels.
 */
package com.tornelin.widget.utils

import android.content.Context
import android.content.res.Resources
import android.util.DisplayMetrics
import android.util.TypedValue

import androidx.annotation.AttrRes

public fun Context.resolveColorAttribute(@AttrRes attr: Int): Int {
    val typedValue = TypedValue()
    val theme = theme
    // Passing true follows references to the final value before its raw data is returned.
    theme.resolveAttribute(attr, typedValue, true)
    return typedValue.data
}

public fun Context.convertDpToPixel(dp: Int): Int {
    val resources: Resources = resources
    val metrics: DisplayMetrics = resources.displayMetrics
    // Integer math truncates: 3 dp at 240 dpi is 720 / 160 = 4.5, returned as 4.
    return dp * metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT
}
