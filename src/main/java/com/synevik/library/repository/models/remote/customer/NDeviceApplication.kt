/*
 * Wraps an application reference under a "data" key for Gson.
 */
package com.synevik.library.repository.models.remote.customer

import com.google.gson.annotations.SerializedName

internal data class NDeviceApplication(
        @SerializedName("data")
        val data: NDeviceApplicationData? = null
)
