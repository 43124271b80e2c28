/*
 * Shows per-player season statistics as a filterable, sortable table. On first composition the
 * screen loads a UI config and the raw per-game rows from the repository. Competition, last-games
 * count, the compact or expanded column set, and the sort key and direction are local state. All
 * of them are passed to `repository.summarize`, which produces the player rows and the team game
 * count to display. The header row and every player row share one horizontal scroll state, so the
 * columns scroll together and stay aligned.
 */
package cat.penyafeed.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val StatsPenyaGreen = Color(0xFF005441)
private val StatsHeaderLight = Color(0xFF0B6F59)
private val StatsHeaderDark = Color(0xFF002E24)
private val StatsMuted = Color(0xFF6B7280)

@Composable
fun SeasonStatsScreen(
    repository: SeasonStatsRepository,
    onBack: () -> Unit
) {
    // Only the unfiltered per-game rows are stored. Every filtered or sorted view is rebuilt from
    // them by `summarize`.
    var rawRows by remember { mutableStateOf<List<SeasonPlayerGameStat>>(emptyList()) }
    // Starts from the default config, so the column sets and last-game options exist before the
    // fetch finishes or if it fails.
    var uiConfig by remember { mutableStateOf(repository.defaultUiConfig()) }
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Must equal one of the labels in the competition toggle row, because the same string drives
    // both the selected button and the `summarize` filter.
    var competition by remember { mutableStateOf("Totes") }
    // Null means whole-season averages; otherwise it holds one of `uiConfig.lastGameOptions`.
    var lastGames by remember { mutableStateOf<Int?>(null) }
    var expanded by remember { mutableStateOf(false) }
    // Either a column key or the sentinel `"__name__"`, which sorts by player name.
    var sort by remember { mutableStateOf("valuation") }
    var descending by remember { mutableStateOf(true) }
    // Shared by the header row and every player row, so scrolling any of them moves the whole
    // table.
    val tableScroll = rememberScrollState()

    // Runs once while the screen is in composition. The config is awaited before the rows are
    // fetched, and a config failure silently keeps the defaults. A row failure leaves `rawRows`
    // unchanged (empty on first load) and sets the error text. `isLoading` is cleared in both
    // cases.
    LaunchedEffect(Unit) {
        isLoading = true
        uiConfig = repository.fetchUiConfig().getOrElse { repository.defaultUiConfig() }
        repository.fetch()
            .onSuccess {
                rawRows = it
                error = null
            }
            .onFailure { error = "No s'han pogut carregar les estadístiques." }
        isLoading = false
    }

    // Drops a selection the new config no longer offers. For example, if the options change from
    // 3, 5, 10 to 5, 10 while 3 is selected, `lastGames` becomes null and the season averages
    // show.
    LaunchedEffect(uiConfig.lastGameOptions) {
        if (lastGames != null && lastGames !in uiConfig.lastGameOptions) lastGames = null
    }

    // `selectedColumns` decides which stats are displayed, and also which sort keys are valid.
    val selectedColumns = if (expanded) uiConfig.expandedColumns else uiConfig.compactColumns

    // When the sorted column is no longer shown, fall back to valuation or to the player name
    LaunchedEffect(selectedColumns, sort) {
        // Example: sorting by a column present only in the expanded set, then collapsing, switches
        // to valuation descending if compact shows it, otherwise to name ascending. `"__name__"`
        // is always valid because the name column is always shown.
        if (sort != "__name__" && selectedColumns.none { it.key == sort }) {
            sort = if (selectedColumns.any { it.key == "valuation" }) "valuation" else "__name__"
            descending = sort != "__name__"
        }
    }

    // Recomputed only when one of these inputs changes. After the column set changes, it can run
    // once with the old sort before the effect above replaces it.
    val filtered = remember(rawRows, competition, lastGames, selectedColumns, sort, descending) {
        repository.summarize(rawRows, competition, lastGames, selectedColumns, sort, descending)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        SeasonStatsHeader(onBack)

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 9.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Text("Competició", fontSize = 11.sp, fontWeight = FontWeight.Black)
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // Equal weights split the row into three buttons of the same width.
                listOf("Totes", "ACB", "BCL").forEach { value ->
                    StatsToggleButton(
                        label = value,
                        selected = competition == value,
                        modifier = Modifier.weight(1f),
                        onClick = { competition = value }
                    )
                }
            }
            Text("Darrers partits", fontSize = 11.sp, fontWeight = FontWeight.Black)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // Weight 2.35 against 0.62 per count gives this label most of the row. With three
                // counts, it takes about 2.35 of 4.21 shares.
                StatsToggleButton(
                    label = uiConfig.expandedButtonLabel,
                    selected = expanded,
                    modifier = Modifier.weight(2.35f),
                    fontSize = 7.8f,
                    onClick = { expanded = !expanded }
                )
                uiConfig.lastGameOptions.forEach { count ->
                    val label = count.toString()
                    // Tapping the already selected count clears it back to season averages, so at
                    // most one count is active.
                    StatsToggleButton(
                        label = label,
                        selected = lastGames == count,
                        modifier = Modifier.weight(0.62f),
                        fontSize = 9.5f,
                        onClick = { lastGames = if (lastGames == count) null else count }
                    )
                }
            }
            // While loading, only the loading text shows. Afterwards the label reports
            // `teamGamesUsed` with Catalan plurals: 1 gives "1 partit disponible", 4 gives "4
            // partits disponibles".
            Text(
                text = when {
                    isLoading -> "Carregant estadístiques…"
                    else -> {
                        val label = if (lastGames == null) "Mitjanes temporada" else "Mitjanes darrers ${lastGames} partits"
                        val games = filtered.teamGamesUsed
                        "$label · $games partit${if (games == 1) "" else "s"} disponible${if (games == 1) "" else "s"}"
                    }
                },
                color = StatsMuted,
                fontSize = 10.5.sp
            )
            // The error appears below the filters and does not hide any rows already loaded.
            error?.let { Text(it, color = Color(0xFFB91C1C), fontSize = 11.sp) }
        }

        // The empty message shows only after loading finishes without an error, so a failed fetch
        // shows just the error text. BCL gets its own wording.
        if (!isLoading && error == null && filtered.playerRows.isEmpty()) {
            Text(
                text = if (competition == "BCL") "Encara no hi ha partits BCL amb estadístiques disponibles." else "Encara no hi ha estadístiques disponibles per a aquest filtre.",
                modifier = Modifier.padding(18.dp),
                color = StatsMuted,
                fontSize = 12.sp
            )
        } else if (filtered.playerRows.isNotEmpty()) {
            // Tapping the active header flips the direction. A new stat column starts descending,
            // while the name column starts ascending.
            StatsHeaderRow(
                columns = selectedColumns,
                sort = sort,
                descending = descending,
                onSort = { key ->
                    if (sort == key) descending = !descending else {
                        sort = key
                        descending = key != "__name__"
                    }
                },
                modifier = Modifier.horizontalScroll(tableScroll)
            )

            // Fills the remaining height below the filters and header, and composes only the
            // visible player rows.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 5.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Keys keep each row's identity when the list is resorted. `LazyColumn` requires
                // `playerKey` to be unique within `playerRows`.
                items(filtered.playerRows, key = { it.playerKey }) { row ->
                    StatsPlayerRow(
                        player = row,
                        columns = selectedColumns,
                        modifier = Modifier.horizontalScroll(tableScroll)
                    )
                }
            }
        }
    }
}

@Composable
private fun SeasonStatsHeader(onBack: () -> Unit) {
    // Screens narrower than 370dp get a 96dp back button instead of 106dp, so the button fits
    // beside the logo.
    val configuration = LocalConfiguration.current
    val compactWidth = configuration.screenWidthDp < 370
    val backButtonWidth = if (compactWidth) 96.dp else 106.dp

    // The infinite offsets are resolved to the row's size, so the gradient runs from bottom-left
    // to top-right regardless of screen width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(102.dp)
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        StatsHeaderLight,
                        StatsPenyaGreen,
                        StatsHeaderDark
                    ),
                    start = Offset(0f, Float.POSITIVE_INFINITY),
                    end = Offset(Float.POSITIVE_INFINITY, 0f)
                )
            )
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(id = R.drawable.cjb_logo),
            contentDescription = "Escut històric CJB",
            modifier = Modifier.size(54.dp)
        )
        Column(
            modifier = Modifier.padding(start = 9.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = "Estadístiques Temporada",
                color = Color.White,
                fontWeight = FontWeight.Black,
                fontFamily = FontFamily.SansSerif,
                maxLines = 2,
                style = MaterialTheme.typography.titleLarge.copy(fontSize = 24.sp, letterSpacing = (-0.6).sp)
            )
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier.width(backButtonWidth).height(29.dp),
                shape = RoundedCornerShape(7.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = StatsPenyaGreen,
                    contentColor = Color.White
                ),
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.38f)),
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)
            ) { Text("← Tornar", fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1) }
        }
    }
}

/**
 * Renders the same label, height, shape and padding in both states. Only the filled versus
 * outlined style marks the selection.
 */
@Composable
private fun StatsToggleButton(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    fontSize: Float = 9.5f,
    onClick: () -> Unit
) {
    if (selected) {
        Button(
            onClick = onClick,
            modifier = modifier.height(36.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = StatsPenyaGreen, contentColor = Color.White),
            contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp)
        ) { Text(label, fontSize = fontSize.sp, fontWeight = FontWeight.Bold, maxLines = 1) }
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = modifier.height(36.dp),
            shape = RoundedCornerShape(8.dp),
            border = BorderStroke(1.dp, StatsPenyaGreen),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = StatsPenyaGreen),
            contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp)
        ) { Text(label, fontSize = fontSize.sp, fontWeight = FontWeight.Bold, maxLines = 1) }
    }
}

@Composable
private fun StatsHeaderRow(
    columns: List<SeasonStatsColumn>,
    sort: String,
    descending: Boolean,
    onSort: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier goes on the inner `Row`, not on the `Surface`. The tinted background
    // therefore fills the width while only the header cells scroll.
    Surface(modifier = Modifier.fillMaxWidth(), color = Color(0xFFE7F0ED)) {
        Row(
            modifier = modifier.padding(horizontal = 5.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 116dp name column and each `widthDp` must match the widths in `StatsPlayerRow`,
            // or header and body columns drift apart.
            SortableStatHeader("Jugador", "__name__", 116, Alignment.CenterStart, sort == "__name__", descending, onSort)
            columns.forEach { column ->
                SortableStatHeader(column.label, column.key, column.widthDp, Alignment.Center, sort == column.key, descending, onSort)
            }
        }
    }
}

@Composable
private fun SortableStatHeader(
    label: String,
    key: String,
    widthDp: Int,
    alignment: Alignment,
    active: Boolean,
    descending: Boolean,
    onSort: (String) -> Unit
) {
    // Only `CenterStart` and `CenterEnd` map to an edge; every other `Alignment` centres the
    // header horizontally.
    Column(
        modifier = Modifier.width(widthDp.dp).clickable { onSort(key) },
        horizontalAlignment = when (alignment) {
            Alignment.CenterStart -> Alignment.Start
            Alignment.CenterEnd -> Alignment.End
            else -> Alignment.CenterHorizontally
        }
    ) {
        // Only the active column shows an arrow, which points down for descending order.
        Text(
            text = if (active) "$label ${if (descending) "↓" else "↑"}" else label,
            fontSize = if (widthDp >= 100) 10.5.sp else 9.8.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

@Composable
fun StatsPlayerRow(
    player: SeasonPlayerSummary,
    columns: List<SeasonStatsColumn>,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        // As in the header, the shared scroll modifier sits on the inner `Row`, so the white card
        // stays full width.
        Row(
            modifier = modifier.padding(horizontal = 5.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            StatCell(player.playerName, 116, Alignment.CenterStart, bold = true)
            columns.forEach { column ->
                val value = player.values[column.key].orEmpty().ifBlank { "—" }
                // Valuation is bolded, alongside the player name.
                StatCell(value, column.widthDp, Alignment.Center, bold = column.key == "valuation")
            }
        }
    }
}

@Composable
private fun StatCell(text: String, widthDp: Int, alignment: Alignment, bold: Boolean = false) {
    Column(
        modifier = Modifier.width(widthDp.dp),
        horizontalAlignment = when (alignment) {
            Alignment.CenterStart -> Alignment.Start
            Alignment.CenterEnd -> Alignment.End
            else -> Alignment.CenterHorizontally
        }
    ) {
        // Allows two lines, unlike the single-line headers, so long player names wrap inside the
        // fixed width.
        Text(
            text = text,
            fontSize = if (widthDp >= 100) 10.5.sp else 9.8.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            maxLines = 2
        )
    }
}
