/*
 * Gson envelope whose data key holds the messages, empty when absent.
 */
package com.synevik.library.repository.models.remote.messages

import com.google.gson.annotations.SerializedName

data class NMessagesResponse (
    @SerializedName("data")
    val data: List<NMessage> = emptyList()
)
