// Stand-in for the video-preview model of an oEmbed video library (not served): what VideoService found for one link.
package com.galrovan.library.api.models.video

class VideoPreviewModel(
    val url: String?,
    val videoTitle: String?,
    val thumbnailUrl: String? = null,
    val videoHosting: String? = null,
    val linkToPlay: String? = url
) {
    companion object {
        /** The title an unanswered lookup carries. */
        const val NOT_FOUND = "Not found"

        fun error(title: String, url: String?) = VideoPreviewModel(url, title)
    }
}
