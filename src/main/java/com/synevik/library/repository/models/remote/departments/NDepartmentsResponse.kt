/*
 * Top-level departments response whose data holds the online and offline department lists.
 */
package com.synevik.library.repository.models.remote.departments

import com.google.gson.annotations.SerializedName

internal data class NDepartmentsResponse(
    @SerializedName("data")
    val `data`: NDepartmentsData = NDepartmentsData()
)
