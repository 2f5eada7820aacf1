/*
 * Turns a stored file reference into a display URL. processUrl returns direct image links
 * unchanged and otherwise picks a builder by a numeric type. Each builder calls extractUuid. When
 * a UUID is found it forms a UUID-based path with an operation suffix; otherwise it prefixes the
 * raw reference with a fixed proxy and storage base.
 */
package com.synevik.library.url

fun processUrl(type: Int, url: String?, originalName: String? = null): String? {
    if (url == null) return null
    // Links that already point to an image file (optionally in markdown image syntax) are used as they are
    if (url.matches(("(?:\\!\\[[\\w ]+\\][\\(]?)?((?:http[s]?:\\/\\/)[^\\\\\\n\\s]+\\.(?:png|jpg|jpeg|gif|svg))[\\)]?[^,;\\s]*").toRegex())) {
        return url
    }
    return when (type) {
        0 -> buildThumbnailUrl(url)
        1 -> buildResizedUrl(url)
        2 -> buildCdnUrl(url)
        3 -> buildImageUrl(url)
        4 -> buildDownloadUrl(url, originalName.orEmpty())
        else -> null
    }
}

fun buildDownloadUrl(url: String, originalName: String): String? {
    if (url.isBlank()) return null
    val uuid = extractUuid(url)
    // When a UUID is found, this builder forms an inline path ending in originalName. Through
    // processUrl a null name becomes empty, which leaves a trailing slash.
    if (uuid == null) return "https://images.vendor.example/https://res.cloudinary.com/example-cloud/raw/upload/$url"
    return "https://ucarecdn.com/$uuid/-/inline/yes/$originalName"
}

fun buildThumbnailUrl(url: String): String? {
    if (url.isBlank()) return null
    // Repeats the direct-image check from processUrl, so callers that use this function directly
    // also get image links back unchanged.
    if (url.matches(("(?:\\!\\[[\\w ]+\\][\\(]?)?((?:http[s]?:\\/\\/)[^\\\\\\n\\s]+\\.(?:png|jpg|jpeg|gif|svg))[\\)]?[^,;\\s]*").toRegex())) {
        return url
    }
    val uuid = extractUuid(url)
    if (uuid == null) return "https://images.vendor.example/-/scale_crop/144x144/center/https://res.cloudinary.com/example-cloud/$url"
    return "https://ucarecdn.com/$uuid/-/scale_crop/144x144/center/"
}

fun buildImageUrl(url: String): String? {
    if (url.isBlank()) return null
    val uuid = extractUuid(url)
    if (uuid == null) return "https://images.vendor.example/https://res.cloudinary.com/example-cloud/raw/upload/$url"
    return "https://ucarecdn.com/$uuid/"
}

fun buildCdnUrl(url: String): String? {
    if (url.isBlank()) return null
    val uuid = extractUuid(url)
    if (uuid == null) return "https://images.vendor.example/https://res.cloudinary.com/example-cloud/$url"
    return "https://ucarecdn.com/$uuid/"
}

fun buildResizedUrl(url: String): String? {
    if (url.isBlank()) return null
    val uuid = extractUuid(url)
    if (uuid == null) return "https://images.vendor.example/https://res.cloudinary.com/example-cloud/$url"
    return "https://ucarecdn.com/$uuid/-/resize/x390/"
}

// First UUID found in the url, if any
fun extractUuid(url: String?): String? {
    if (url == null) return null
    // Only lowercase hex in 8-4-4-4-12 groups matches. For
    // "files/0a1b2c3d-0000-1111-2222-333344445555/x", group 1 is the UUID and the rest is ignored.
    val uuidRegexPattern = ("([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})\\S*").toRegex()
    return uuidRegexPattern.find(url)?.groups?.get(1)?.value
}
