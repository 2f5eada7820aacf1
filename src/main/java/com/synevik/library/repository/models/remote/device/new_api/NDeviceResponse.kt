/*
 * Device response pairing the device record with its included related items, empty when none are
 * sent.
 */
package com.synevik.library.repository.models.remote.device.new_api

import com.google.gson.annotations.SerializedName

internal data class NDeviceResponse(
    @SerializedName("data")
    val data: NDeviceData = NDeviceData(),

    @SerializedName("included")
    val included: List<NDeviceIncluded> = emptyList()
)
