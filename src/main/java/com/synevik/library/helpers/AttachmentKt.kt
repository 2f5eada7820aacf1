/*
 * Classifies attachment strings as images or other files and builds display text and upload bodies
 * from them. The image check relies on file extensions: getMimeType looks for one anywhere in the
 * string, while describeAttachment needs the URL to end with one. Upload bodies take their media
 * type from the file path.
 */
package com.synevik.library.helpers

import android.content.Context
import com.galrovan.library.utils.isVideoUrl
import com.synevik.library.R
import com.synevik.library.url.extractUuid
import java.io.File
import okhttp3.MediaType
import okhttp3.RequestBody

fun String.getMimeType(): String {
    val regex =
        """(?:\!\[[\w ]+\][\(]?)?((?:http[s]?:\/\/)?[\S]+\.(?:png|jpg|jpeg|gif|svg))[\)]?[\S]*""".toRegex()
    // The lowercased string only needs to contain something ending in png, jpg, jpeg, gif or svg,
    // optionally inside markdown image syntax; anything else counts as a generic file.
    return if (regex.find(this.lowercase()) != null) "image/*" else "file/*"
}

fun File.asRequestBody(): RequestBody = this.path.let {
    RequestBody.create(
        MediaType.parse(it.getMimeType()), this
    )
}

fun describeAttachment(
    context: Context,
    url: String?,
    type: String? = "",
    extension: String = ""
): String? {
    // Branch order matters: an image extension or type "image" wins before the UUID/file check,
    // then video; otherwise the raw url (possibly null) is returned, e.g. "pic.jpg" gives the
    // image label.
    return when {
        (url?.matches(Regex(".+(png|jpg|jpeg|gif|svg)")) ?: false)
                || extension.matches(Regex("(png|jpg|jpeg|gif|svg)"))
                || type == "image" -> "\uD83D\uDDBC\uFE0F ${context.getString(R.string.hc_attachment_image)}"

        extractUuid(url) != null || type == "file" -> "\uD83D\uDCCE ${context.getString(R.string.hc_attachment_file)}"

        url?.isVideoUrl() == true -> "\uD83C\uDF9E ${context.getString(R.string.hc_attachment_video)}"

        else -> url
    }
}
