/*
 * Gson model of the technical details attached to a message: agent, department, rating, time to
 * close and status. Every field is nullable and stays null when its key is missing.
 */
package com.synevik.library.repository.models.remote.messages

import com.google.gson.annotations.SerializedName

data class NTechData (
    @SerializedName("agentName")
    val agentName: String? = null,
    @SerializedName("agentId")
    val agentId: Int? = null,
    @SerializedName("departmentName")
    val departmentName: String? = null,
    @SerializedName("departmentId")
    val departmentId: Int? = null,
    @SerializedName("agent")
    val agent: String? = null,
    @SerializedName("rating")
    val rating: Int? = null,
    @SerializedName("time_to_close")
    val timeToClose: String? = null,
    @SerializedName("status")
    val status: Int? = null
)
