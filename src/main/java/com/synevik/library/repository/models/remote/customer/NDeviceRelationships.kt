/*
 * Holds the customer and application links that Gson parses from a device's relationships object.
 */
package com.synevik.library.repository.models.remote.customer

import com.google.gson.annotations.SerializedName

internal data class NDeviceRelationships(
    @SerializedName("customer")
    val customer: NDeviceCustomer? = null,

    @SerializedName("application")
    val application: NDeviceApplication? = null
)
