/*
 * Holds device attributes that Gson maps to and from snake_case JSON keys. Every field is marked
 * @Expose, so all of them are included when Gson is set to honour that annotation.
 */
package com.synevik.library.repository.models.local

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Attributes {
    @Expose
    @SerializedName("device_id")
    var id: String? = null

    @Expose
    @SerializedName("push_enabled")
    var pushEnabled: Boolean? = null

    @Expose
    @SerializedName("last_seen")
    var lastSeen: String? = null

    @Expose
    @SerializedName("locale")
    var locale: String? = null

    @Expose
    @SerializedName("timezone")
    var timezone: String? = null

    /**
     * Unlike the other fields, sessions is a non-null Int that defaults to 0, so a missing key
     * leaves 0 rather than null.
     */
    @Expose
    @SerializedName("sessions")
    var sessions: Int = 0

    @Expose
    @SerializedName("app_version")
    var appVersion: String? = null

    @Expose
    @SerializedName("sdk_version")
    var sdkVersion: String? = null

    @Expose
    @SerializedName("first_launch")
    var firstLaunch: String? = null

    @Expose
    @SerializedName("os_version")
    var osVersion: String? = null

    @Expose
    @SerializedName("device_model")
    var deviceModel: String? = null

    @Expose
    @SerializedName("device_manufacturer")
    var deviceManufacturer: String? = null

    @Expose
    @SerializedName("jailbroken")
    var jailbroken: Boolean? = null

    @Expose
    @SerializedName("network")
    var network: String? = null

    /**
     * The space and memory figures are nullable Longs, so an absent value stays null.
     */
    @Expose
    @SerializedName("device_total_space")
    var deviceTotalSpace: Long? = null

    @Expose
    @SerializedName("device_free_space")
    var deviceFreeSpace: Long? = null

    @Expose
    @SerializedName("device_free_memory")
    var deviceFreeMemory: Long? = null
}
