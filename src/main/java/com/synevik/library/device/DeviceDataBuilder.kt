/*
 * Collects device and app details into an Attributes record, and wraps a stored Device into the
 * nested NDeviceOut request body. refreshDeviceData fills a fresh Attributes from the Context, the
 * token, Build fields and the default time zone. It also calls two private probes, getNetworkType
 * and getAvailableMemory, which query system services. buildDeviceOut works separately from these
 * and only reads its arguments.
 */
package com.synevik.library.device

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log

import com.synevik.library.core.models.user.HCUser
import com.synevik.library.helpers.getAppInfoMap
import com.synevik.library.helpers.getLocale
import com.synevik.library.repository.models.local.Attributes
import com.synevik.library.repository.models.local.Device
import com.synevik.library.repository.models.remote.customer.NDeviceApplication
import com.synevik.library.repository.models.remote.customer.NDeviceApplicationData
import com.synevik.library.repository.models.remote.customer.NDeviceAttributes
import com.synevik.library.repository.models.remote.customer.NDeviceCustomer
import com.synevik.library.repository.models.remote.customer.NDeviceData
import com.synevik.library.repository.models.remote.customer.NDeviceOut
import com.synevik.library.repository.models.remote.customer.NDeviceRelationships

import java.util.TimeZone

/**
 * Creates a new Attributes on every call instead of updating an existing one. A blank token, such
 * as an empty or all-space string, leaves pushEnabled and id unset and only logs a warning. Any
 * other token turns push on and becomes the id.
 */
fun Context.refreshDeviceData(firebaseToken: String): Attributes {
    val attributes = Attributes()

    val appMetaData = this.getAppInfoMap()

    if (firebaseToken.isNotBlank()) {
        attributes.pushEnabled = true
        attributes.id = firebaseToken
    } else {
        Log.w("HCDLog", "firebase token is blank")
    }

    // The app version is read from the app info map under the key version_name. The SDK version is
    // a fixed string.
    attributes.appVersion = appMetaData["version_name"]
    attributes.sdkVersion = "3.0.6"
    attributes.deviceManufacturer = Build.MANUFACTURER.toString()
    attributes.sessions = attributes.sessions + 1
    attributes.timezone = TimeZone.getDefault().id

    attributes.deviceModel = Build.MODEL.toString()
    attributes.locale = this.getLocale()
    // Joins the release name and the API level, for example "Android 13 (SDK: 33)".
    attributes.osVersion = "Android ${Build.VERSION.RELEASE} (SDK: ${Build.VERSION.SDK_INT})"
    attributes.network = getNetworkType(this)
    attributes.deviceFreeMemory = getAvailableMemory(this)

    return attributes
}

/**
 * Reading the active network needs the network-state permission. The lint warning for it is
 * suppressed, so the host manifest must declare that permission.
 */
@SuppressLint("MissingPermission")
private fun getNetworkType(ctx: Context): String {
    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val netInfo: NetworkInfo? = cm.activeNetworkInfo
    // Wi-Fi maps to NETWORK_TYPE_WIFI. Mobile maps to a label for each listed older radio subtype,
    // and any other subtype, such as LTE, falls to NETWORK_TYPE_MOBILE. No active network, or
    // another type such as Ethernet, gives NETWORK_TYPE_UNKNOWN.
    return when {
        netInfo != null -> {
            when (netInfo.type) {
                ConnectivityManager.TYPE_WIFI -> "NETWORK_TYPE_WIFI"
                ConnectivityManager.TYPE_MOBILE -> {
                    when (netInfo.subtype) {
                        TelephonyManager.NETWORK_TYPE_1xRTT -> "NETWORK_TYPE_1xRTT"
                        TelephonyManager.NETWORK_TYPE_CDMA -> "NETWORK_TYPE_CDMA"
                        TelephonyManager.NETWORK_TYPE_EDGE -> "NETWORK_TYPE_EDGE"
                        TelephonyManager.NETWORK_TYPE_EVDO_0 -> "NETWORK_TYPE_EVDO_0"
                        TelephonyManager.NETWORK_TYPE_EVDO_A -> "NETWORK_TYPE_EVDO_A"
                        TelephonyManager.NETWORK_TYPE_GPRS -> "NETWORK_TYPE_GPRS"
                        TelephonyManager.NETWORK_TYPE_HSDPA -> "NETWORK_TYPE_HSDPA"
                        TelephonyManager.NETWORK_TYPE_HSPA -> "NETWORK_TYPE_HSPA"
                        TelephonyManager.NETWORK_TYPE_HSUPA -> "NETWORK_TYPE_HSUPA"
                        TelephonyManager.NETWORK_TYPE_UMTS -> "NETWORK_TYPE_UMTS"
                        TelephonyManager.NETWORK_TYPE_UNKNOWN -> "NETWORK_TYPE_UNKNOWN"
                        TelephonyManager.NETWORK_TYPE_IDEN -> "NETWORK_TYPE_IDEN"
                        else -> "NETWORK_TYPE_MOBILE"
                    }
                }
                else -> {
                    "NETWORK_TYPE_UNKNOWN"
                }
            }
        }
        else -> "NETWORK_TYPE_UNKNOWN"
    }
}

/**
 * Returns the memory the system reports as available, in bytes, as filled into MemoryInfo by
 * getMemoryInfo.
 */
private fun getAvailableMemory(ctx: Context): Long {
    val memoryInfo = ActivityManager.MemoryInfo()
    val activityManager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    activityManager.getMemoryInfo(memoryInfo)
    return memoryInfo.availMem
}

/**
 * Returns an empty NDeviceOut when the token or its data is missing. Otherwise it nests the device
 * attributes, built with customerId, under one NDeviceData. Alongside them go relationships
 * holding the customer, which is null without a user, and the application built from sdkId.
 */
internal fun buildDeviceOut(token: Device?, user: HCUser?, customerId: Int, sdkId: Int): NDeviceOut {
    if (token == null || token.data == null) return NDeviceOut()

    val customer = user?.let { NDeviceCustomer(it) }
    val applicationData = NDeviceApplicationData(sdkId)
    val application = NDeviceApplication(applicationData)
    val relationships = NDeviceRelationships(customer, application)
    val deviceAttributes = NDeviceAttributes(token, customerId)
    val deviceData = NDeviceData(deviceAttributes, relationships)

    return NDeviceOut(deviceData)
}
