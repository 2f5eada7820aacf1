/*
 * Groups departments into online and offline lists, each left empty when its key is missing.
 */
package com.synevik.library.repository.models.remote.departments

import com.google.gson.annotations.SerializedName

internal data class NDepartmentsData(
    @SerializedName("online")
    val online: List<NDepartment> = listOf(),

    @SerializedName("offline")
    val offline: List<NDepartment> = listOf(),
)
