/*
 * Holds one calendar game row as plain values, with sort order and visibility.
 */
package cat.penyafeed.app

data class RemoteCalendarGame(
    val gameKey: String,
    val gameDate: String,
    val dateText: String,
    val competition: String,
    val matchup: String,
    val score: String,
    val played: Boolean,
    val statsUrl: String,
    val sortOrder: Int,
    val visible: Boolean
)
