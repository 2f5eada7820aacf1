/*
 * One department entry, with its id and name read from JSON.
 */
package com.synevik.library.repository.models.remote.departments

import com.google.gson.annotations.SerializedName

internal data class NDepartment(
    @SerializedName("id")
    val id: Int = 0,

    @SerializedName("name")
    val name: String = ""
)
