/*
 * Switches one view between a loading indicator and a text line, both taken from an inflated
 * layout. Methods that show text hide the indicator first, and methods that drive the indicator
 * first call gone() on the text, so each call updates both views.
 */
package com.synevik.library.utils.views.placeholder

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.emoji.widget.EmojiAppCompatTextView
import com.synevik.library.R
import com.synevik.library.helpers.animateVisible
import com.synevik.library.helpers.gone
import com.synevik.library.helpers.visible
import com.synevik.library.utils.views.indicator.AVLoadingIndicatorView

class PlaceholderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The properties below are getter-only with no backing field, so using indicator here, before
     * they are declared, still works; the indicator starts hidden.
     */
    init {
        inflate(context, R.layout.layout_data_placeholder, this)
        indicator.hide()
    }

    /**
     * Looked up with findViewById on every access rather than cached.
     */
    private val indicator
        get() = findViewById<AVLoadingIndicatorView>(R.id.progress_indicator)

    private val placeholderText
        get() = findViewById<EmojiAppCompatTextView>(R.id.placeholders_text)

    fun setPlaceholderColor(@ColorInt color: Int) = placeholderText.setTextColor(color)

    fun setProgressColor(@ColorInt color: Int) = indicator.setIndicatorColor(color)

    /**
     * false ends in showPlaceholder(false), which hides the indicator at once rather than through
     * the smoothToHide that showLoading(false) would use.
     */
    fun setLoading(loading: Boolean) {
        if (loading) showLoading() else showPlaceholder(false)
    }

    fun showLoading(show: Boolean = true) {
        placeholderText.gone()
        if (show) indicator.smoothToShow() else indicator.smoothToHide()
    }

    fun showMessageRes(@StringRes messageId: Int) {
        showMessage(context.getString(messageId))
    }

    fun showTextRes(@StringRes textId: Int, animate: Boolean = false) {
        showText(context.getString(textId), animate)
    }

    fun showMessage(message: String) {
        indicator.hide()
        placeholderText.apply {
            text = message
            visible()
        }
    }

    fun showText(text: String, animate: Boolean) {
        indicator.hide()
        placeholderText.apply {
            this.text = text
            if (animate) {
                animateVisible()
            } else {
                visible()
            }
        }
    }

    /**
     * The default true shows the indicator at once, unlike the smoothToShow in showLoading.
     */
    fun showPlaceholder(loading: Boolean = true) {
        placeholderText.gone()
        if (loading) indicator.show() else indicator.hide()
    }

    fun reset() {
        indicator.hide()
        placeholderText.gone()
    }
}
