/*
 * Builds a Toast whose view is the inflated layout_hc_toast. applyTheme recolors the text and
 * tints the container background. Both setText overloads write into the custom text view.
 */
package com.synevik.library.utils.views.toast

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.Toast

import androidx.annotation.ColorInt
import androidx.core.content.res.ResourcesCompat
import androidx.emoji.widget.EmojiTextView

import com.synevik.library.R
import com.synevik.library.helpers.getContrastTextColor

@SuppressLint("ShowToast")
@Suppress("DEPRECATION")
class ThemedToast(context: Context?) : Toast(context) {

    class ToastTheme(
        @ColorInt val backgroundColor: Int? = null,
        @ColorInt val textColor: Int? = null
    )

    init {
        view = LayoutInflater.from(context).inflate(R.layout.layout_hc_toast, null)
    }

    fun applyTheme(theme: ToastTheme) {
        // The background defaults to white. When no text color is given, getContrastTextColor
        // picks one from the background color.
        val bgColor = theme.backgroundColor ?: Color.WHITE
        val txtColor = theme.textColor ?: getContrastTextColor(bgColor)

        view.findViewById<EmojiTextView>(R.id.custom_toast_text).let {
            it.typeface = ResourcesCompat.getFont(it.context, R.font.avenir_regular)
            it.setTextColor(txtColor)
        }

        // SRC_IN keeps the drawable's shape and alpha but replaces its color with bgColor. If the
        // container has no background, nothing is tinted.
        view.findViewById<FrameLayout>(R.id.container).background?.colorFilter =
            PorterDuffColorFilter(bgColor, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Text goes to custom_toast_text in the inflated layout rather than through the base Toast.
     */
    override fun setText(resId: Int) {
        this.view.findViewById<EmojiTextView>(R.id.custom_toast_text).setText(resId)
    }

    override fun setText(s: CharSequence?) {
        this.view.findViewById<EmojiTextView>(R.id.custom_toast_text).text = s
    }
}
