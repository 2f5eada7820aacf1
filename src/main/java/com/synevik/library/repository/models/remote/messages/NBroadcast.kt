/*
 * Gson model of a broadcast, mapping the JSON key "chat" to broadcastChat, with every field
 * defaulting to zero.
 */
package com.synevik.library.repository.models.remote.messages

import com.google.gson.annotations.SerializedName

data class NBroadcast (
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("type")
    val type: Int = 0,
    @SerializedName("sendingType")
    val sendingType: Int = 0,
    @SerializedName("chat")
    val broadcastChat: Int = 0
) {
    companion object
}
