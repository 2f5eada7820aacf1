package com.synevik.library.chat.actions

/**
 * Where a message sits in a run of messages from one author on one day; NONE until the adapter
 * works it out on bind.
 */
enum class MessageGroupPosition {
    NONE,
    SINGLE,
    FIRST,
    MIDDLE,
    LAST
}
