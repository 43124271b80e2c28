/*
 * Describes one feed section: label, colour, flags and subcategory names.
 */
package cat.penyafeed.app

data class RemoteFeedSection(
    val key: String,
    val label: String,
    val filter: Boolean,
    val editor: Boolean,
    val color: String,
    val subcategories: List<String>
)
