/*
 * Decides whether a feed item may raise a notification. canNotify checks the global switch, silent
 * sync and the level first. It then drops items already seen by id or by seenKey. Finally it needs
 * a strictly parsed publish time between five minutes ahead of now and 24 hours behind it.
 */
package cat.penyafeed.app

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object NotificationPolicy {
    const val MAX_AGE_MS = 24 * 60 * 60 * 1000L
    private const val MAX_FUTURE_MS = 5 * 60 * 1000L
    /**
     * Seconds and an explicit zone (Z or ±hh:mm) are required; fractional seconds of any length
     * are optional and captured on their own.
     */
    private val timestamp = Regex(
        """(\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2})(?:\.(\d+))?(Z|[+-]\d{2}:\d{2})"""
    )

    fun publishedMillis(raw: String): Long? {
        val match = timestamp.matchEntire(raw.trim()) ?: return null
        val base = match.groupValues[1]
        val fraction = match.groupValues[2]
        // SSS reads milliseconds, so the fraction is cut or padded to three digits: .5 becomes
        // .500 and .123456 becomes .123.
        val fractionPart = fraction.takeIf(String::isNotEmpty)?.let {
            "." + it.padEnd(3, '0').take(3)
        }.orEmpty()
        val zone = match.groupValues[3]
        val normalized = base + fractionPart + zone
        val pattern = if (fraction.isEmpty()) {
            "yyyy-MM-dd'T'HH:mm:ssXXX"
        } else "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
        return runCatching {
            val format = SimpleDateFormat(pattern, Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
                isLenient = false
            }
            val position = ParsePosition(0)
            val parsed = format.parse(normalized, position)
            // Rejects text the format only partly consumed; a parse failure or exception also
            // yields null.
            if (position.index == normalized.length) parsed?.time else null
        }.getOrNull()
    }

    /**
     * Content group wins over URL, both case-folded, so items sharing either count as one; the raw
     * id is the fallback.
     */
    fun seenKey(item: FeedItem): String {
        val group = item.contentGroup.trim()
        if (group.isNotEmpty()) return "group:" + group.lowercase(Locale.ROOT)
        val url = item.url.trim()
        if (url.isNotEmpty()) return "url:" + url.lowercase(Locale.ROOT)
        return item.id
    }

    fun canNotify(
        item: FeedItem,
        seenIds: Set<String>,
        seenKeys: Set<String>,
        level: NotificationLevel,
        globalEnabled: Boolean,
        silentSync: Boolean,
        nowMillis: Long
    ): Boolean {
        if (!globalEnabled || silentSync || level == NotificationLevel.NONE) return false
        if (item.id.isBlank() || item.id in seenIds || seenKey(item) in seenKeys) return false
        val published = publishedMillis(item.publishedAt) ?: return false
        val age = nowMillis - published
        // With now at 12:00, an item published at 12:04 (age -4 min) passes, and so does one from
        // yesterday at 12:00 (exactly 24 h); one from 12:06 does not.
        if (age !in -MAX_FUTURE_MS..MAX_AGE_MS) return false
        return when (level) {
            NotificationLevel.ALL -> true
            NotificationLevel.IMPORTANT -> {
                SupabaseBackend.normalizeImportance(item.importance) == "Important"
            }

            NotificationLevel.NONE -> false
        }
    }
}
