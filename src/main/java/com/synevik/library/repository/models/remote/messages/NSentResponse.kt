package com.synevik.library.repository.models.remote.messages

import com.google.gson.annotations.SerializedName

/**
 * POST new-api/customer/chat/{id}/messages: the message as the server stored it.
 */
data class NSentResponse(
    @SerializedName("data") val message: NMessage? = null
)
