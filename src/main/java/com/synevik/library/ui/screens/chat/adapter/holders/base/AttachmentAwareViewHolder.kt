package com.synevik.library.ui.screens.chat.adapter.holders.base

/**
 * A row that starts and stops work as it enters and leaves the screen.
 */
internal interface AttachmentAwareViewHolder {
    fun onAttached()
    fun onDetached()
}
