// Stand-in for the URL check of an oEmbed video library (not served): tells links of the known video hosts.
package com.galrovan.library.utils

private val videoHosts = Regex(
    "^(https?://)?(www\\.|m\\.)?(youtube\\.com/(watch|embed|shorts)|youtu\\.be/|vimeo\\.com/|dailymotion\\.com/video/|dai\\.ly/).+",
    RegexOption.IGNORE_CASE
)

fun String?.isVideoUrl(): Boolean = this != null && videoHosts.matches(trim())

/** The host's oEmbed endpoint for a video link, or null when the link is no known video. */
internal fun String.oembedEndpoint(): String? {
    val link = lowercase()
    return when {
        !isVideoUrl() -> null
        "youtu" in link -> "https://www.youtube.com/oembed"
        "vimeo" in link -> "https://vimeo.com/api/oembed.json"
        else -> "https://www.dailymotion.com/services/oembed"
    }
}
