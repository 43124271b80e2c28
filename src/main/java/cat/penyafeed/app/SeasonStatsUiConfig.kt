/*
 * Groups last-game count options, expanded-button label, and compact and expanded column lists.
 */
package cat.penyafeed.app

data class SeasonStatsUiConfig(
    val lastGameOptions: List<Int>,
    val expandedButtonLabel: String,
    val compactColumns: List<SeasonStatsColumn>,
    val expandedColumns: List<SeasonStatsColumn>
)
