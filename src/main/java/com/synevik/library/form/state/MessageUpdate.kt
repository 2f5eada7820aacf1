package com.synevik.library.form.state

import com.synevik.library.chat.actions.ChatMessage

/**
 * Every update carries a ChatMessage; the subclass only marks its kind.
 */
internal sealed class MessageUpdate(val message: ChatMessage) {
    class Removed(message: ChatMessage) : MessageUpdate(message)
    class Added(message: ChatMessage) : MessageUpdate(message)
    class Changed(message: ChatMessage) : MessageUpdate(message)
}
