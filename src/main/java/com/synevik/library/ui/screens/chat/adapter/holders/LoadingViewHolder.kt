package com.synevik.library.ui.screens.chat.adapter.holders

import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.synevik.library.R
import com.synevik.library.core.options.design.HCChatAreaTheme
import com.synevik.library.utils.views.indicator.AVLoadingIndicatorView

/**
 * The row shown while older messages load.
 */
internal class LoadingViewHolder(view: View, theme: HCChatAreaTheme) : RecyclerView.ViewHolder(view) {
    init {
        view.findViewById<AVLoadingIndicatorView>(R.id.progress_indicator)?.apply {
            setIndicatorColor(ContextCompat.getColor(view.context, theme.progressViewsColor))
            show()
        }
    }
}
