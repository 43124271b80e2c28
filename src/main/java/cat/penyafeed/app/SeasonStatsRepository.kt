/*
 * Builds season statistics tables: it reads per-player, per-game rows and an optional column
 * config from the backend, falling back to built-in columns. It turns the rows into one summary
 * line per player. summarize filters by competition and latest games, derives each column's text
 * and numeric sort value through columnValue and number, then sorts the players. Column kinds
 * "games" and "minutes" are handled specially; a column with made and attempted fields is a
 * percentage, and any other is an average of one field per game.
 */
package cat.penyafeed.app

import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Season statistics: per-player, per-game rows and the table's column config from the backend, and
 * the per-player summary the screen shows.
 */
class SeasonStatsRepository {
    fun defaultUiConfig(): SeasonStatsUiConfig {
        val compact = listOf(
            SeasonStatsColumn("games", "PJ", "games", widthDp = 34),
            SeasonStatsColumn("minutes", "MIN", "minutes", field = "minutes_seconds"),
            SeasonStatsColumn("points", "PTS", "average", field = "points"),
            SeasonStatsColumn("rebounds", "REB", "average", field = "rebounds"),
            SeasonStatsColumn("assists", "AST", "average", field = "assists"),
            SeasonStatsColumn("valuation", "VAL", "average", field = "valuation"),
        )
        // The expanded set drops VAL from the compact list, adds the shooting percentages and more
        // averages, then puts VAL back as the last column.
        val expanded = compact.dropLast(1) + listOf(
            SeasonStatsColumn("t2", "T2 %", "percentage", madeField = "t2_made", attemptedField = "t2_attempted"),
            SeasonStatsColumn("t3", "T3 %", "percentage", madeField = "t3_made", attemptedField = "t3_attempted"),
            SeasonStatsColumn("ft", "TL %", "percentage", madeField = "ft_made", attemptedField = "ft_attempted"),
            SeasonStatsColumn("steals", "REC", "average", field = "steals"),
            SeasonStatsColumn("turnovers", "PER", "average", field = "turnovers"),
            SeasonStatsColumn("plus_minus", "+/-", "average", field = "plus_minus", signed = true),
            compact.last(),
        )
        return SeasonStatsUiConfig(listOf(3, 5, 10), "Totes les columnes", compact, expanded)
    }

    /**
     * The config row read like the feed taxonomy: one row by id, its config object.
     */
    suspend fun fetchUiConfig(): Result<SeasonStatsUiConfig> = withContext(Dispatchers.IO) {
        runCatching {
            // An empty result makes first() throw and a row without config makes getJSONObject
            // throw. runCatching turns both into a failed Result, not into the defaults.
            val config = readPublicRows("/rest/v1/season_stats_ui_config?id=eq.default&select=config&limit=1").first().getJSONObject("config")
            val defaults = defaultUiConfig()
            val options = config.optJSONArray("lastGameOptions")
            SeasonStatsUiConfig(
                lastGameOptions = options?.let { array -> (0 until array.length()).map { array.getInt(it) } } ?: defaults.lastGameOptions,
                expandedButtonLabel = config.optString("expandedButtonLabel", defaults.expandedButtonLabel),
                compactColumns = columns(config.optJSONArray("compactColumns")) ?: defaults.compactColumns,
                expandedColumns = columns(config.optJSONArray("expandedColumns")) ?: defaults.expandedColumns,
            )
        }
    }

    suspend fun fetch(): Result<List<SeasonPlayerGameStat>> = withContext(Dispatchers.IO) {
        runCatching {
            readPublicRows("/rest/v1/season_player_game_stats?select=*").map { row ->
                SeasonPlayerGameStat(
                    gameKey = row.optString("game_key"),
                    gameDate = row.optString("game_date"),
                    competition = row.optString("competition"),
                    playerKey = row.optString("player_key"),
                    playerName = row.optString("player_name"),
                    raw = row,
                )
            }
        }
    }

    /**
     * "Totes" keeps every competition. lastGames keeps the team's latest N games in that filter,
     * newest by date first. Each player is averaged over the games they have rows in.
     */
    fun summarize(
        rows: List<SeasonPlayerGameStat>,
        competition: String,
        lastGames: Int?,
        columns: List<SeasonStatsColumn>,
        sort: String,
        descending: Boolean
    ): SeasonStatsResult {
        val inCompetition = if (competition == "Totes") rows else rows.filter { it.competition == competition }
        // Distinct games are ordered newest date first, ties broken by descending key, then cut to
        // the first lastGames. With games on three dates and lastGames = 2, only the two latest
        // dates' games remain; null keeps all of them.
        val games = inCompetition.map { it.gameDate to it.gameKey }.distinct().sortedWith(compareByDescending<Pair<String, String>> { it.first }.thenByDescending { it.second })
            .map { it.second }.let { if (lastGames == null) it else it.take(lastGames) }.toSet()
        val players = inCompetition.filter { it.gameKey in games }.groupBy { it.playerKey }.map { (playerKey, playerRows) ->
            val values = mutableMapOf<String, String>()
            val sortValues = mutableMapOf<String, Double>()
            // Games are counted per player, so a player in 3 of the team's 5 kept games is
            // averaged over 3.
            val playerGames = playerRows.map { it.gameKey }.distinct().size
            columns.forEach { column ->
                columnValue(column, playerRows, playerGames)?.let { (text, value) ->
                    values[column.key] = text
                    sortValues[column.key] = value
                }
            }
            SeasonPlayerSummary(playerKey, playerRows.first().playerName, values, sortValues)
        }
        // Equal values keep the players in name order, whichever the direction.
        val byName = compareBy<SeasonPlayerSummary> { it.playerName.lowercase(Locale.ROOT) }
        // A player with no value for the sort key sorts as negative infinity: last when
        // descending, first when ascending.
        val value = { player: SeasonPlayerSummary -> player.sortValues[sort] ?: Double.NEGATIVE_INFINITY }
        val order = when {
            // "__name__" sorts by the lowercased name alone.
            sort == "__name__" -> if (descending) byName.reversed() else byName
            descending -> compareByDescending(value).then(byName)
            else -> compareBy(value).then(byName)
        }
        // The reported game count is the team's kept games, not any one player's.
        return SeasonStatsResult(games.size, players.sortedWith(order))
    }

    /**
     * The shown text and the sort value of one column over one player's rows in their games; null
     * (shown as a dash) for a percentage with no attempts.
     */
    private fun columnValue(column: SeasonStatsColumn, playerRows: List<SeasonPlayerGameStat>, games: Int): Pair<String, Double>? {
        return when {
            column.kind == "games" -> games.toString() to games.toDouble()
            column.kind == "minutes" -> {
                // Average seconds per game, shown as m:ss. For example, 3330 seconds over 2 games
                // gives 1665, shown as "27:45".
                val seconds = playerRows.sumOf { it.minutesSeconds } / games
                String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60) to seconds.toDouble()
            }
            // Percentages sum made and attempted over all the player's rows before dividing, so 7
            // of 10 gives 70.0 with one decimal. This branch is reached only when the kind is
            // neither games nor minutes.
            column.madeField.isNotBlank() && column.attemptedField.isNotBlank() -> {
                val attempted = playerRows.sumOf { it.int(column.attemptedField) }
                // Zero attempts returns null, so no entry is stored for the key and the player
                // sorts as missing for this column.
                if (attempted == 0) return null
                number(column, 100.0 * playerRows.sumOf { it.int(column.madeField) } / attempted)
            }
            else -> number(column, playerRows.sumOf { it.int(column.field) }.toDouble() / games)
        }
    }

    private fun number(column: SeasonStatsColumn, value: Double): Pair<String, Double> {
        // decimals sets the precision. signed prefixes only positive values, so 2.5 shows "+2.5"
        // while 0 and negative values keep their plain text.
        val text = String.format(Locale.ROOT, "%.${column.decimals}f", value)
        return (if (column.signed && value > 0) "+$text" else text) to value
    }

    private fun columns(array: JSONArray?): List<SeasonStatsColumn>? {
        // Null and empty arrays both return null, so the caller uses its defaults. key and label
        // are required: getString throws without them and fails the whole fetch. decimals defaults
        // to 1 and widthDp to 44.
        if (array == null || array.length() == 0) return null
        return (0 until array.length()).map { index ->
            val column: JSONObject = array.getJSONObject(index)
            SeasonStatsColumn(
                key = column.getString("key"),
                label = column.getString("label"),
                kind = column.optString("kind"),
                field = column.optString("field"),
                madeField = column.optString("madeField"),
                attemptedField = column.optString("attemptedField"),
                decimals = column.optInt("decimals", 1),
                signed = column.optBoolean("signed", false),
                widthDp = column.optInt("widthDp", 44),
            )
        }
    }
}
