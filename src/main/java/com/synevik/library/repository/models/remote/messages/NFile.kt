/*
 * Gson model of a file attached to a message, mapping snake_case keys such as cdn_name and
 * original_filename to camelCase properties.
 */
package com.synevik.library.repository.models.remote.messages

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so absent keys leave empty strings and a size of 0, while both
 * extension keys stay null and resolvedExtension then returns null.
 */
data class NFile (
    @SerializedName("resource_type")
    val resourceType: String = "",
    @SerializedName("extensions")
    val extensions: String? = null,
    @SerializedName("extension")
    val extension: String? = null,
    @SerializedName("cdn_name")
    val cdnName: String = "",
    @SerializedName("original_filename")
    val originalFilename: String = "",
    @SerializedName("size")
    val size: Long = 0
) {
    /** [extensions], or [extension] when [extensions] is absent. */
    val resolvedExtension: String?
        get() = extensions ?: extension
}
