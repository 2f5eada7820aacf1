/*
 * Groups device attributes and relationships under a type tag that defaults to "devices". Both
 * parts are optional and default to null.
 */
package com.synevik.library.repository.models.remote.customer

import com.google.gson.annotations.SerializedName

internal data class NDeviceData(
        @SerializedName("attributes")
        val attributes: NDeviceAttributes? = null,
        @SerializedName("relationships")
        val relationships: NDeviceRelationships? = null,
        @SerializedName("type")
        val type: String = "devices"
)
