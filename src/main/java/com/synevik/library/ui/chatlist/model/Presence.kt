package com.synevik.library.ui.chatlist.model

/**
 * What PresenceState reports about the support side of a chat.
 */
internal enum class Presence {
    OFFLINE,
    ONLINE,
    SOMEONE_TYPING
}
