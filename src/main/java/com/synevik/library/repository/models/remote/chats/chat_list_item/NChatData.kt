/*
 * Gson model of one chat in a chat list: ids, TimeData timestamps, the last message, customer and
 * agent references, and read, rating and pin state. Constructor defaults let Gson fill in keys the
 * JSON omits. The raw type string stays private and is read only through isBroadcastChat.
 */
package com.synevik.library.repository.models.remote.chats.chat_list_item

import com.google.gson.annotations.SerializedName
import com.synevik.library.repository.models.remote.messages.NMessage
import com.synevik.library.repository.models.time.TimeData

/**
 * Gson fills the Any-typed fields with whatever the JSON holds, such as maps, lists or primitives,
 * so callers must cast.
 */
data class NChatData(
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("broadcastChatId")
    val broadcastChatId: Int? = null,
    @SerializedName("heardFrom")
    val heardFrom: TimeData? = null,
    @SerializedName("status")
    val status: Int = 0,
    @SerializedName("createdAt")
    val createdAt: TimeData = TimeData(),
    @SerializedName("lastMessageAt")
    val lastMessageAt: TimeData? = null,
    @SerializedName("lastMessage")
    val lastMessage: NMessage? = null,
    @SerializedName("customer")
    val customer: NCustomer = NCustomer(),
    @SerializedName("agent")
    val agent: Int? = null,
    @SerializedName("lastCommunicatedAgentId")
    val lastCommunicatedAgentId: Int? = null,
    @SerializedName("communicatedAgents")
    val communicatedAgents: List<Int>? = null,
    @SerializedName("closedBy")
    val closedBy: String? = null,
    @SerializedName("lastCustomerSubject")
    val lastCustomerSubject: Any? = Any(),
    @SerializedName("notes")
    val notes: Any? = Any(),
    @SerializedName("closedAt")
    val closedAt: TimeData? = null,
    @SerializedName("unreadMessagesCount")
    val unreadMessagesCount: Int? = null,
    @SerializedName("type")
    private val type: String? = null,
    @SerializedName("rating")
    val rating: Int? = null,
    @SerializedName("lastMessageId")
    val lastMessageId: Int? = null,
    @SerializedName("priority")
    val priority: Int? = null,
    @SerializedName("lastReadId")
    val lastReadId: Int? = null,
    @SerializedName("pinned")
    val pinned: Boolean = false
) {
    // Computed on each access and not stored, so Gson never serializes it. It is true only for the
    // exact, case-sensitive type "broadcastChat"; a null or missing type gives false.
    val isBroadcastChat get() = type == "broadcastChat"
}
