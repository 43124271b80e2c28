/*
 * Reads public rows from the backend's REST API with the anon key and turns calendar rows into
 * RemoteCalendarGame values. fetch moves the blocking read onto the IO dispatcher. It wraps every
 * failure, whether configuration, HTTP or JSON, into a failed Result instead of throwing.
 */
package cat.penyafeed.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the season calendar from the backend's calendar_games table with the anon key.
 */
class CalendarResultsRepository {
    suspend fun fetch(): Result<List<RemoteCalendarGame>> = withContext(Dispatchers.IO) {
        runCatching {
            // sortedBy is stable, so games sharing a sort_order keep the backend's order. A
            // missing sort_order reads as 0, a missing visible as true and a missing played as
            // false.
            readPublicRows("/rest/v1/calendar_games?select=*").map { row ->
                RemoteCalendarGame(
                    gameKey = row.optString("game_key"),
                    gameDate = row.optString("game_date"),
                    dateText = row.optString("date_text"),
                    competition = row.optString("competition"),
                    matchup = row.optString("matchup"),
                    score = row.optString("score"),
                    played = row.optBoolean("played", false),
                    statsUrl = row.optString("stats_url"),
                    sortOrder = row.optInt("sort_order", 0),
                    visible = row.optBoolean("visible", true)
                )
            }.sortedBy { it.sortOrder }
        }
    }
}

/**
 * GETs a public REST path with the anon key and returns its rows; throws when the backend is not
 * configured or answers an error.
 */
internal fun readPublicRows(path: String): List<JSONObject> {
    val baseUrl = BuildConfig.SUPABASE_URL.trim().trimEnd('/')
    val anonKey = BuildConfig.SUPABASE_ANON_KEY.trim()
    check(baseUrl.isNotBlank() && anonKey.isNotBlank()) { "Backend no configurat" }
    val connection = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000
        readTimeout = 10_000
        setRequestProperty("Accept", "application/json")
        setRequestProperty("apikey", anonKey)
        setRequestProperty("Authorization", "Bearer $anonKey")
    }
    try {
        val code = connection.responseCode
        // A non-2xx code throws before the body is read, and disconnect still runs in finally. The
        // body must be a JSON array of objects, or a JSONException follows.
        check(code in 200..299) { "HTTP $code" }
        val rows = JSONArray(connection.inputStream.bufferedReader().use { it.readText() })
        return List(rows.length()) { rows.getJSONObject(it) }
    } finally {
        connection.disconnect()
    }
}
