package com.synevik.library.repository.models.socket.new_api

import com.google.gson.annotations.SerializedName

/**
 * Payload of the organization's chat_enabled.changed and team_online.changed events.
 */
internal data class SSettings(
    @SerializedName("enabled") val enabled: Boolean? = null,
    @SerializedName("online") val online: Boolean? = null
)
