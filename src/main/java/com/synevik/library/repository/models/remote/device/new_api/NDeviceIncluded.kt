package com.synevik.library.repository.models.remote.device.new_api

import com.google.gson.annotations.SerializedName
import com.synevik.library.core.models.user.HCUser

/**
 * Unlike NDeviceData, the id arrives as text, and attributes may be absent.
 */
internal data class NDeviceIncluded(
    @SerializedName("id")
    val id: String = "",
    @SerializedName("type")
    val type: String = "",
    @SerializedName("attributes")
    val attributes: HCUser? = null
) {
    // -1 when the id is not numeric. Read from id on each call, because Gson fills id after the
    // constructor has run.
    val idInt get() = id.toIntOrNull() ?: -1
}
