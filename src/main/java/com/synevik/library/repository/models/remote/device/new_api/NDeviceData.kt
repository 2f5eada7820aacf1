/*
 * One device record with type, numeric id and attributes; a missing attributes key yields a
 * default attribute object.
 */
package com.synevik.library.repository.models.remote.device.new_api

import com.google.gson.annotations.SerializedName

internal data class NDeviceData(
    @SerializedName("type")
    val type: String = "",

    @SerializedName("id")
    val id: Int = 0,

    @SerializedName("attributes")
    val attributes: NDeviceAttributes = NDeviceAttributes()
)
