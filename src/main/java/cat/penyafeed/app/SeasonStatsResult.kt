/*
 * Pairs the count of team games used with per-player summary rows.
 */
package cat.penyafeed.app

data class SeasonStatsResult(
    val teamGamesUsed: Int,
    val playerRows: List<SeasonPlayerSummary>
)
