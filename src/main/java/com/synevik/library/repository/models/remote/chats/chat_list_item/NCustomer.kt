package com.synevik.library.repository.models.remote.chats.chat_list_item

import com.google.gson.annotations.SerializedName

/**
 * The customer of a chat as the chat list sends it.
 */
data class NCustomer(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String? = null,
    @SerializedName("lastName") val lastName: String? = null,
    @SerializedName("defaultName") val defaultName: String = "",
    @SerializedName("company") val company: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("location") val location: String? = null,
    @SerializedName("color") val color: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("lastSeen") val lastSeen: Long? = null,
    @SerializedName("active") val active: Boolean = false,
    @SerializedName("online") val online: Boolean? = null
)
