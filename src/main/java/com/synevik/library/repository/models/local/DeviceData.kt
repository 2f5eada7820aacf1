/*
 * Gson model for a device's data block. Only attributes is public; relationships and type are
 * private with no accessors, so only Gson reaches them.
 */
package com.synevik.library.repository.models.local

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.synevik.library.repository.models.remote.customer.NDeviceRelationships

class DeviceData {
    @Expose
    @SerializedName("attributes")
    var attributes: Attributes? = null

    @Expose
    @SerializedName("relationships")
    private var relationships: NDeviceRelationships? = null

    @Expose
    @SerializedName("type")
    private var type: String? = null
}
