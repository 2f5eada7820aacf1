package com.synevik.library.repository.models.socket

import com.google.gson.annotations.SerializedName

/**
 * Payload of a typingInsight event.
 */
internal data class SocketTyping(
    @SerializedName("user") val user: TypingUser? = null,
    @SerializedName("messageText") val messageText: String? = null
)
