package cat.penyafeed.app

/**
 * A news item written by an admin, in the order AdminPreviewPublish passes it; type may be null.
 */
data class ManualNewsDraft(
    val url: String,
    val title: String,
    val source: String,
    val context: String,
    val section: String,
    val tag: String,
    val type: String?,
    val importance: String,
    val isRumor: Boolean,
    val isMedia: Boolean,
    val contentGroup: String = "",
    val mediaLinks: List<FeedMediaLink> = emptyList()
)
