package com.synevik.library.utils.views.waiting_view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.synevik.library.core.options.design.HCTheme
import com.synevik.library.helpers.getContrastTextColor
import com.synevik.library.utils.views.indicator.AVLoadingIndicatorView

/**
 * Tells the customer that the team will answer soon, while the first reply is awaited.
 */
class HCWaitingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val indicator = AVLoadingIndicatorView(context)
    private val message = TextView(context).apply {
        text = "Thanks for your message. Our team will reply soon."
        gravity = Gravity.CENTER
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        val size = (40 * resources.displayMetrics.density).toInt()
        addView(indicator, LayoutParams(size, size))
        addView(message)
        indicator.show()
    }

    fun setTheme(theme: HCTheme) {
        val background = ContextCompat.getColor(context, theme.chatArea.backgroundColor)
        setBackgroundColor(background)
        message.setTextColor(getContrastTextColor(background))
        indicator.setIndicatorColor(ContextCompat.getColor(context, theme.chatArea.progressViewsColor))
    }
}
