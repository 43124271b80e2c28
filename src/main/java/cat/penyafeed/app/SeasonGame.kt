/*
 * One season game entry, where key defaults to sort and score stays empty until set.
 */
package cat.penyafeed.app

internal data class SeasonGame(
    val sort: String,
    val date: String,
    val competition: String,
    val matchup: String,
    val score: String = "",
    val played: Boolean = false,
    val statsUrl: String = "",
    val key: String = sort,
)
