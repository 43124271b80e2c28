/*
 * Unit tests of SeasonStatsRepository.summarize over five hand-made player-game rows. There are
 * three games: g1 and g3 in ACB, g2 in BCL. The competition and the optional count of last games
 * pick the team games used. Each player's values are then formatted by their column's kind, and
 * rows sort by a column key or by name.
 */
package cat.penyafeed.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SeasonStatsSummaryTest {
    private val repository = SeasonStatsRepository()

    /**
     * The player key stays lowercase and the display name is capitalised. Every row has 605
     * seconds played.
     */
    private fun row(game: String, date: String, competition: String, player: String, points: Int, made: Int, attempted: Int, plusMinus: Int) =
        SeasonPlayerGameStat(game, date, competition, player, player.replaceFirstChar { it.uppercase() },
            JSONObject().put("points", points).put("t3_made", made).put("t3_attempted", attempted).put("plus_minus", plusMinus).put("minutes_seconds", 605))

    private val rows = listOf(
        row("g1", "2026-10-01", "ACB", "anna", 10, 1, 2, 3), row("g1", "2026-10-01", "ACB", "bet", 4, 0, 0, -2),
        row("g2", "2026-10-05", "BCL", "anna", 20, 2, 4, 0),
        row("g3", "2026-10-09", "ACB", "anna", 6, 0, 0, 9), row("g3", "2026-10-09", "ACB", "carla", 12, 3, 3, -1),
    )
    /**
     * The five columns cover each kind used: a game count, a minutes average, plain averages, and
     * a percentage built from made and attempted fields.
     */
    private val columns = listOf(
        SeasonStatsColumn("games", "PJ", "games"),
        SeasonStatsColumn("minutes", "MIN", "minutes", field = "minutes_seconds"),
        SeasonStatsColumn("points", "PTS", "average", field = "points"),
        SeasonStatsColumn("t3", "T3 %", "percentage", madeField = "t3_made", attemptedField = "t3_attempted", decimals = 0),
        SeasonStatsColumn("plus_minus", "+/-", "average", field = "plus_minus", decimals = 0, signed = true),
    )

    private fun summary(competition: String, lastGames: Int?, sort: String = "points", descending: Boolean = true) =
        repository.summarize(rows, competition, lastGames, columns, sort, descending)

    @Test fun competitionAndLastGamesChooseTheTeamGames() {
        val all = summary("Totes", null)
        assertEquals(3, all.teamGamesUsed)
        // With all games, anna averages (10+20+6)/3 = 12 and carla 12 in one game, both above
        // bet's 4, so the game counts come out 3, 1, 1.
        assertEquals(listOf("3", "1", "1"), all.playerRows.map { it.values["games"] })
        val acb = summary("ACB", null)
        assertEquals(2, acb.teamGamesUsed)
        // Over ACB only, anna averages (10+6)/2 = 8.0.
        assertEquals("8.0", acb.playerRows.single { it.playerKey == "anna" }.values["points"])
        val lastAcb = summary("ACB", 1)
        assertEquals(1, lastAcb.teamGamesUsed)
        // The last ACB game by date is g3, where carla's 12 beats anna's 6; bet played only g1 and
        // drops out.
        assertEquals(listOf("carla", "anna"), lastAcb.playerRows.map { it.playerKey })
    }

    @Test fun valuesFollowTheColumnRules() {
        val players = summary("Totes", null).playerRows.associateBy { it.playerKey }
        // 605 seconds in every game averages to 10:05.
        assertEquals("10:05", players.getValue("anna").values["minutes"])
        // The percentage uses totals, not averages: anna made 1+2+0 of 2+4+0 threes, 3 of 6, which
        // gives 50.
        assertEquals("50", players.getValue("anna").values["t3"])
        // With no attempts at all the value is null rather than 0.
        assertNull(players.getValue("bet").values["t3"])
        // anna's plus-minus is (3+0+9)/3 = 4, shown with a plus sign. A zero average, as in the
        // BCL check, gets no sign.
        assertEquals("+4", players.getValue("anna").values["plus_minus"])
        assertEquals("-2", players.getValue("bet").values["plus_minus"])
        assertEquals("-1", players.getValue("carla").values["plus_minus"])
        assertEquals("0", summary("BCL", null).playerRows.single().values["plus_minus"])
    }

    @Test fun rowsSortByNameOrByValueInEitherDirection() {
        assertEquals(listOf("anna", "bet", "carla"), summary("Totes", null, "__name__", false).playerRows.map { it.playerKey })
        // Descending by t3 gives carla 100, anna 50, then bet with no value. Ascending puts bet
        // first, so a missing value sorts as the lowest.
        assertEquals(listOf("carla", "anna", "bet"), summary("Totes", null, "t3", true).playerRows.map { it.playerKey })
        assertEquals(listOf("bet", "anna", "carla"), summary("Totes", null, "t3", false).playerRows.map { it.playerKey })
    }
}
