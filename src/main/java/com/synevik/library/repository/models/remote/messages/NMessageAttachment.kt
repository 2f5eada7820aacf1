/*
 * Gson model of an attachment shown with knowledge-base messages; an absent preview or title
 * becomes an empty string.
 */
package com.synevik.library.repository.models.remote.messages

import com.google.gson.annotations.SerializedName

data class NMessageAttachment (
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("preview")
    val preview: String = "",
    @SerializedName("title")
    val title: String = ""
)
