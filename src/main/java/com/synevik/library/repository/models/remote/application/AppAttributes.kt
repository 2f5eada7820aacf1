package com.synevik.library.repository.models.remote.application

import com.google.gson.annotations.SerializedName

/**
 * The application's attributes in GET api/v2/applications/{id}; OptionsStorage keeps them as
 * JSON.
 */
data class AppAttributes(
    @SerializedName("label") val label: String? = null,
    @SerializedName("displayName") val displayName: String? = null
)
