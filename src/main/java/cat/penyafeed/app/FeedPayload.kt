/*
 * Parsed feed snapshot: its generation timestamp text plus the ordered entries.
 */
package cat.penyafeed.app

data class FeedPayload(
    val generatedAt: String,
    val items: List<FeedItem>
)
