package com.synevik.library.repository.models.socket.new_api

import com.google.gson.annotations.SerializedName

/**
 * Payload of navCounters[..].changed.
 */
internal data class SUnreadChatsCount(
    @SerializedName("unreadChatsCount") val unreadChatsCount: Int = 0
)
