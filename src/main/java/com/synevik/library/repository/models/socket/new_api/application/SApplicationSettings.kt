/*
 * Holds application settings that Gson reads from socket JSON. Every field is nullable, so a key
 * missing from the payload stays null instead of becoming false.
 */
package com.synevik.library.repository.models.socket.new_api.application

import com.google.gson.annotations.SerializedName

/**
 * Three properties are named differently from their JSON keys, so only the SerializedName values
 * must match what the server sends.
 */
internal data class SApplicationSettings(
    @SerializedName("displayName") val displayName: String? = null,
    @SerializedName("allowFileAttachment") val allowFileAttachment: Boolean? = null,
    @SerializedName("androidWaitingMessage") val waitingMessage: Boolean? = null,
    @SerializedName("disableEndChatOption") val endChatDisabled: Boolean? = null,
    @SerializedName("whiteLabel") val brandingDisabled: Boolean? = null
)
