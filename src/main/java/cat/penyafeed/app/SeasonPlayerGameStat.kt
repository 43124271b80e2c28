/*
 * Holds one player's stat line for one game, backed by raw JSON.
 */
package cat.penyafeed.app

import org.json.JSONObject

data class SeasonPlayerGameStat(
    val gameKey: String,
    val gameDate: String,
    val competition: String,
    val playerKey: String,
    val playerName: String,
    val raw: JSONObject,
) {
    /**
     * Returns 0, false or an empty string when the field is missing or can't be coerced.
     */
    fun int(field: String): Int = raw.optInt(field, 0)
    fun bool(field: String): Boolean = raw.optBoolean(field, false)
    fun text(field: String): String = raw.optString(field, "")
    val minutesSeconds: Int get() = int("minutes_seconds")
}
