/*
 * Binds the continue button row: styles its background from the theme and routes taps to the
 * listener.
 */
package com.synevik.library.prechat.holder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.synevik.library.core.options.design.HCTheme
import com.synevik.library.helpers.tint
import com.synevik.library.prechat.adapter.PreChatAdapter.PreChatListener

internal class ButtonViewHolder(
    itemView: View,
    private val theme: HCTheme,
) : RecyclerView.ViewHolder(itemView) {

    fun bind(listener: PreChatListener) = with(itemView) {
        // With a custom main color the current background drawable is tinted in place; otherwise
        // the theme's selector resource replaces the background.
        if (theme.usesCustomMainColor()) {
            background.current.tint(context, theme.mainColor)
        } else {
            setBackgroundResource(theme.preChatTheme.buttonContinueBackgroundSelector)
        }
        setOnClickListener { listener.onButtonClicked() }
    }
}
