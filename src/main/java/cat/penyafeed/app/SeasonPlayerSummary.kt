/*
 * A per-player season row holding display text and numeric sort values per key.
 */
package cat.penyafeed.app

data class SeasonPlayerSummary(
    val playerKey: String,
    val playerName: String,
    val values: Map<String, String>,
    val sortValues: Map<String, Double>,
)
