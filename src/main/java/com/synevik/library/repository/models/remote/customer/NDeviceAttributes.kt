/*
 * Holds a device's attributes as Gson-mapped JSON fields, all of them nullable. It can also build
 * them from a locally stored Device plus a numeric id.
 */
package com.synevik.library.repository.models.remote.customer

import android.os.Build
import com.google.gson.annotations.SerializedName
import com.synevik.library.repository.models.local.Device

internal data class NDeviceAttributes(
        @SerializedName("sessions")
        val sessions: Int? = null,
        @SerializedName("app_version")
        val appVersion: String? = null,
        @SerializedName("device_id")
        val deviceId: String? = null,
        @SerializedName("device_manufacturer")
        val deviceManufacturer: String? = null,
        @SerializedName("id")
        val id: Int? = null,
        @SerializedName("sdk_version")
        val sdkVersion: String? = null,
        @SerializedName("locale")
        val locale: String? = null,
        @SerializedName("device_name")
        val deviceName: String? = null,
        @SerializedName("device_model")
        val deviceModel: String? = null,
        @SerializedName("os_version")
        val osVersion: String? = null,
        @SerializedName("timezone")
        val timezone: String? = null
) {
    /**
     * Arguments are positional: the stored attributes' id fills deviceId, and the deviceId
     * parameter fills id, so a value of 0 or below gives a null id. deviceName always comes from
     * Build.MODEL of the running hardware, not from the stored Device. A null device leaves every
     * field except id and deviceName null.
     */
    constructor(device: Device?, deviceId: Int) : this(
            device?.data?.attributes?.sessions,
            device?.data?.attributes?.appVersion,
            device?.data?.attributes?.id,
            device?.data?.attributes?.deviceManufacturer,
            if (deviceId > 0) deviceId else null,
            device?.data?.attributes?.sdkVersion,
            device?.data?.attributes?.locale,
            Build.MODEL,
            device?.data?.attributes?.deviceModel,
            device?.data?.attributes?.osVersion,
            device?.data?.attributes?.timezone
    )
}
