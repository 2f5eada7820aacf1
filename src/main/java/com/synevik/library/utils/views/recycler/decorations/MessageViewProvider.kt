package com.synevik.library.utils.views.recycler.decorations

/**
 * Tells a list's item decoration how much space (px) goes above and below each row.
 */
interface MessageViewProvider {
    fun getItemTopSpacing(position: Int): Int
    fun getItemBottomSpacing(position: Int): Int
}
