/*
 * Identifies an application by numeric id, with a type tag that defaults to "applications".
 */
package com.synevik.library.repository.models.remote.customer

import com.google.gson.annotations.SerializedName

internal data class NDeviceApplicationData(
        @SerializedName("id")
        val id: Int? = null,
        @SerializedName("type")
        val type: String = "applications"
)
