package com.synevik.library.repository.models.remote.application

import com.google.gson.annotations.SerializedName

/**
 * One member of the application's support team.
 */
data class NApplicationAgent(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("online") val online: Boolean = false,
    @SerializedName("isAgent") val isAgent: Boolean = true,
    @SerializedName("active") val active: Boolean = true
)
