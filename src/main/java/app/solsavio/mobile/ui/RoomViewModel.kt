package app.solsavio.mobile.ui

/**
 * Only http or https, in any letter case, passes. Null fails.
 */
internal fun isSafeMediaLink(link: String?): Boolean =
    link != null && (link.startsWith("http://", ignoreCase = true) ||
        link.startsWith("https://", ignoreCase = true))

/** Human-readable label for a direct-media link (its filename, else its host). */
internal fun mediaNameFromLink(link: String): String {
    return try {
        val uri = android.net.Uri.parse(link)
        // Filename, else host, else the first 60 characters. A malformed percent escape also falls
        // back to those 60.
        uri.pathSegments.lastOrNull()?.let { java.net.URLDecoder.decode(it, "UTF-8") }
            ?: (uri.host ?: link.take(60))
    } catch (e: Exception) {
        link.take(60)
    }
}
