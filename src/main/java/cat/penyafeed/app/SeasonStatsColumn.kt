/*
 * Describes one season-stats table column: key, label, kind, source field names, decimal places,
 * sign flag and width in dp.
 */
package cat.penyafeed.app

data class SeasonStatsColumn(
    val key: String,
    val label: String,
    val kind: String,
    val field: String = "",
    val madeField: String = "",
    val attemptedField: String = "",
    val decimals: Int = 1,
    val signed: Boolean = false,
    val widthDp: Int = 44
)
