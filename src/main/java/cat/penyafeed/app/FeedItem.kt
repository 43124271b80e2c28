/*
 * Immutable record of one feed entry that FeedParser fills from JSON and writes back; when a key
 * is absent, the parser supplies fallback text rather than null.
 */
package cat.penyafeed.app

data class FeedItem(
    val id: String,
    val title: String,
    val source: String,
    val sourceId: String,
    val context: String,
    val url: String,
    val publishedAt: String,
    val detectedAt: String,
    val section: String,
    val tag: String,
    val type: String,
    val importance: String,
    val isRumor: Boolean,
    val isMedia: Boolean,
    val mediaLinks: List<FeedMediaLink> = emptyList(),
    val contentGroup: String = ""
)
