package com.synevik.library.repository.models.socket.new_api

import com.google.gson.annotations.SerializedName

/**
 * Payload of message[..].changed: a message that was read or edited.
 */
internal data class MessageSocketEdit(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("chat") val chat: Int = 0,
    @SerializedName("read") val read: Boolean = false,
    @SerializedName("text") val text: String? = null,
    @SerializedName("markdownText") val markdownText: String? = null
)
