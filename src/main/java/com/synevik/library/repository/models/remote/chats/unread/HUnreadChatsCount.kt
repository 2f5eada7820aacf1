package com.synevik.library.repository.models.remote.chats.unread

import com.google.gson.annotations.SerializedName

/**
 * GET new-api/customer/unread-chats.
 */
data class HUnreadChatsCount(
    @SerializedName("data") val data: Data = Data()
) {
    data class Data(@SerializedName("count") val count: Int = 0)
}
