/*
 * Styles the welcome card at the top of the pre-chat list with the theme's message background and
 * text colours.
 */
package com.synevik.library.prechat.holder

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.synevik.library.R
import com.synevik.library.core.options.design.HCTheme
import com.synevik.library.helpers.getColor

internal class TitleViewHolder(
    itemView: View,
    private val theme: HCTheme,
) : RecyclerView.ViewHolder(itemView) {

    /**
     * Only colours are set here; the welcome message text is not changed.
     */
    fun bind() = with(itemView) {
        val prechatTheme = theme.preChatTheme

        val welcomeCard = findViewById<CardView>(R.id.welcome_card)
        welcomeCard.setCardBackgroundColor(itemView.getColor(prechatTheme.messageBackgroundColor))

        val welcomeMessage = findViewById<AppCompatTextView>(R.id.welcome_message)
        welcomeMessage.setTextColor(itemView.getColor(prechatTheme.messageTextColor))
    }
}
