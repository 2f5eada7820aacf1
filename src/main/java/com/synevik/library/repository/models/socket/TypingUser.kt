package com.synevik.library.repository.models.socket

import com.google.gson.annotations.SerializedName

/**
 * The person typing in a typingInsight event: the "user" object of its payload.
 */
data class TypingUser(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("type") val type: String? = null,
    @SerializedName("avatar") val avatar: String? = null
)
