/*
 * Wraps device data under a "data" key.
 */
package com.synevik.library.repository.models.remote.customer

import com.google.gson.annotations.SerializedName

internal data class NDeviceOut(
        @SerializedName("data")
        val data: NDeviceData? = null
) {
    /**
     * Reads the related customer's user id, or null if any link in the chain is missing.
     */
    val customerUserId: String?
        get() = data?.relationships?.customer?.data?.attributes?.userId
}
