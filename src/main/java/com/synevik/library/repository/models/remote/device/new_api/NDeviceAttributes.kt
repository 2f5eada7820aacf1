/*
 * Carries a device's attributes from JSON: its secret, country and city, and push token; missing
 * keys keep the defaults.
 */
package com.synevik.library.repository.models.remote.device.new_api

import com.google.gson.annotations.SerializedName

internal data class NDeviceAttributes(
    @SerializedName("secret")
    val secret: String = "",

    @SerializedName("country")
    val country: String = "",

    @SerializedName("city")
    val city: String = "",

    @SerializedName("push_token")
    val pushToken: String = ""
)
