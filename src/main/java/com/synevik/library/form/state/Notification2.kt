package com.synevik.library.form.state

import com.synevik.library.chat.actions.ChatMessage

/**
 * Every notification carries a ChatMessage; the subclass only marks its kind.
 */
internal sealed class Notification2(val message: ChatMessage) {
    class SuccessNotification(message: ChatMessage) : Notification2(message)
    class ErrorNotification(message: ChatMessage) : Notification2(message)
    class InfoNotification(message: ChatMessage) : Notification2(message)
}
