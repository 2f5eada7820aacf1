package com.synevik.library.repository.models.remote.application

import com.google.gson.annotations.SerializedName

/**
 * GET api/v2/applications/{id}: the application's chat settings and its team.
 */
data class GetApplicationResponse(
    @SerializedName("data") val data: Data? = null,
    @SerializedName("members") val members: Members? = null,
    @SerializedName("branding") val branding: Boolean = false,
    @SerializedName("attachmentsEnabled") val attachmentsEnabled: Boolean = false,
    @SerializedName("chatRatingEnabled") val chatRatingEnabled: Boolean = true,
    @SerializedName("closed") val closed: Boolean = false,
    @SerializedName("connected") val connected: Boolean = false,
    @SerializedName("loading") val loading: Boolean? = null,
    @SerializedName("visible") val visible: Boolean? = null
) {
    data class Data(
        @SerializedName("id") val id: Int = 0,
        @SerializedName("attributes") val attributes: AppAttributes? = null
    )

    /** The team, keyed by member id as a string. */
    data class Members(
        @SerializedName("members") val members: Map<String, NApplicationAgent>? = null
    )
}
