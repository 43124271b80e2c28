/*
 * Drops feed items older than a fixed day window unless they are favorites, then orders the rest
 * newest first. An item's time comes from publishedAt, falling back to detectedAt. Both are parsed
 * by trying ISO-8601 patterns in UTC, and unparseable values become null.
 */
package cat.penyafeed.app

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

object RetentionPolicy {
    const val DAYS = 90L

    private val cutoffWindowMs = TimeUnit.DAYS.toMillis(DAYS)
    /**
     * Tried in order, and the first pattern that parses wins.
     */
    private val patterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mmXXX",
        "yyyy-MM-dd'T'HH:mm'Z'",
    )

    fun apply(
        items: List<FeedItem>,
        favoriteIds: Set<String>,
        nowMs: Long = System.currentTimeMillis(),
    ): List<FeedItem> {
        // With DAYS = 90 the cutoff is nowMs minus 7,776,000,000 ms, and an item exactly at the
        // cutoff is kept.
        val cutoff = nowMs - cutoffWindowMs
        // Items with no time sort last via Long.MIN_VALUE, and ties fall back to detectedAt,
        // newest first.
        return items
            // Favorites and items without a parseable date are always kept.
            .filter { item ->
                item.id in favoriteIds || itemTimeMillis(item)?.let { it >= cutoff } ?: true
            }
            .sortedWith(
                compareByDescending<FeedItem> { itemTimeMillis(it) ?: Long.MIN_VALUE }
                    .thenByDescending { parseMillis(it.detectedAt) ?: Long.MIN_VALUE },
            )
    }

    internal fun itemTimeMillis(item: FeedItem): Long? =
        parseMillis(item.publishedAt) ?: parseMillis(item.detectedAt)

    /**
     * Returns epoch milliseconds, or null for blank input or when no pattern matches.
     */
    internal fun parseMillis(value: String): Long? {
        if (value.isBlank()) return null
        // Truncate fractional seconds to milliseconds so SimpleDateFormat can parse them.
        val normalized = value.replace(Regex("""(\.\d{3})\d+(?=Z$|[+-]\d{2}:\d{2}$)"""), "$1")
        for (pattern in patterns) {
            try {
                // Builds a new formatter on each attempt, so no formatter state is shared, because
                // SimpleDateFormat instances are not thread-safe.
                val sdf = SimpleDateFormat(pattern, Locale.US).apply {
                    // UTC only matters for the 'Z'-literal patterns, while XXX patterns take the
                    // offset from the text.
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                // A ParseException is caught below and the next pattern is tried.
                return sdf.parse(normalized)?.time
            } catch (_: Exception) {
            }
        }
        return null
    }
}
