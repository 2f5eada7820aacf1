package com.synevik.library.repository.models.socket.new_api

import com.google.gson.annotations.SerializedName
import com.synevik.library.repository.models.time.TimeData

/**
 * Payload of chat[..].changed: only the fields that changed are set.
 */
internal data class SChatChanged(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("status") val status: Int? = null,
    @SerializedName("agent") val agent: Int? = null,
    @SerializedName("lastMessageAt") val lastMessageAt: TimeData = TimeData(),
    @SerializedName("lastMessageId") val lastMessageId: Int? = null,
    @SerializedName("lastCommunicatedAgentId") val lastCommunicatedAgentId: Int? = null
)
