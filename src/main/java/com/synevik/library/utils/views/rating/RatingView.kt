package com.synevik.library.utils.views.rating

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.synevik.library.R
import com.synevik.library.core.options.design.HCChatAreaTheme
import com.synevik.library.helpers.getContrastTextColor

/**
 * Asks the customer to rate the chat: poor (1), average (2) or great (3); the choice goes to
 * [onRated].
 */
@SuppressLint("ViewConstructor")
class RatingView(
    context: Context,
    theme: HCChatAreaTheme,
    private val onRated: (Int) -> Unit
) : LinearLayout(context) {

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        val background = ContextCompat.getColor(context, theme.additionalMessagesBackgroundColor)
        setBackgroundColor(background)
        val textColor = getContrastTextColor(background)
        addView(TextView(context).apply {
            text = "How would you rate this chat?"
            setTextColor(textColor)
            gravity = Gravity.CENTER
        })
        val buttons = LinearLayout(context).apply { gravity = Gravity.CENTER }
        listOf(R.string.hc_tech_chat_rated_poor, R.string.hc_tech_chat_rated_average, R.string.hc_tech_chat_rated_great)
            .forEachIndexed { index, label ->
                buttons.addView(Button(context).apply {
                    setText(label)
                    setOnClickListener { onRated(index + 1) }
                })
            }
        addView(buttons)
    }
}
