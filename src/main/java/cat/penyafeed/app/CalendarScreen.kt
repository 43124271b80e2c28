/*
 * Shows a season calendar as a scrollable list of game cards under a green header that holds a
 * back button and two standings links. A built-in list, sorted by its date keys, is shown until a
 * one-time remote fetch succeeds; after that the filtered remote rows replace it. On every
 * composition the screen works out today's key, finds the first unplayed game on or after today,
 * and opens the list a couple of rows above it. Links, including per-game stats pages, are passed
 * to the caller's openUrl callback, and going back is left to onBack.
 */
package cat.penyafeed.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Calendari local, usat mentre no arriba el calendari remot.
private val seasonGames: List<SeasonGame> = listOf(
    SeasonGame("2026-08-29", "29/08/2026 · 21:00", "Pretemporada", "Asisa Joventut – Monbus Obradoiro", "77–96", true),
    SeasonGame("2026-09-03", "03/09/2026 · 20:30", "Pretemporada", "Asisa Joventut – Kids&Us Manresa", "78–84", true),
    SeasonGame("2026-09-06", "06/09/2026 · 13:00", "Pretemporada", "Asisa Joventut – ratiopharm Ulm", "72–66", true, "https://acb.com/docs/descarga/Pretemporada2627/statspenyaratiopham.jpg"),
    SeasonGame("2026-09-09", "09/09/2026 · 18:30", "Lliga Catalana ACB · Grup 2", "Asisa Joventut – iLERNA Lleida"),
    SeasonGame("2026-09-11", "11/09/2026 · 18:30", "Lliga Catalana ACB · Grup 2", "Asisa Joventut – FIATC Girona"),
    SeasonGame("2026-09-19", "19/09/2026 · 18:00", "Supercopa Endesa · Semifinal", "Asisa Joventut – Kosner Baskonia"),
    SeasonGame("2026-09-20", "20/09/2026 · 19:00", "Supercopa Endesa · Final", "Asisa Joventut – Barça", "101–87", true),
    SeasonGame("2026-09-27", "27/09/2026 · 12:00", "Liga Endesa · J1", "Río Breogán – Asisa Joventut"),
    SeasonGame("2026-10-06", "06/10/2026", "BCL · Grup H · J1", "Asisa Joventut – Bnei Penlink Herzliya"),
    SeasonGame("2026-10-11", "11/10/2026 · 17:00", "Liga Endesa · J3", "Kosner Baskonia – Asisa Joventut"),
    SeasonGame("2026-10-14", "14/10/2026 · 20:00", "Liga Endesa · J2", "Asisa Joventut – MoraBanc Andorra", key = "2026-10-03"),
    SeasonGame("2026-10-18", "18/10/2026 · 19:00", "Liga Endesa · J4", "Asisa Joventut – Barça"),
    SeasonGame("2026-10-20", "20/21-10-2026", "BCL · Grup H · J2", "Rival del grup H · pendent detall oficial"),
    SeasonGame("2026-10-24", "24/10/2026 · 19:30", "Liga Endesa · J5", "FIATC Girona – Asisa Joventut"),
    SeasonGame("2026-11-01", "01/11/2026 · 12:00", "Liga Endesa · J6", "Asisa Joventut – Surne Bilbao"),
    SeasonGame("2026-11-03", "03/04-11-2026", "BCL · Grup H · J3", "Rival del grup H · pendent detall oficial"),
    SeasonGame("2026-11-08", "08/11/2026 · 13:00", "Liga Endesa · J7", "La Laguna Tenerife – Asisa Joventut"),
    SeasonGame("2026-11-14", "14/11/2026 · 21:00", "Liga Endesa · J8", "Asisa Joventut – Casademont Zaragoza"),
    SeasonGame("2026-11-17", "17/18-11-2026", "BCL · Grup H · J4", "Rival del grup H · pendent detall oficial"),
    SeasonGame("2026-11-22", "22/11/2026 · 19:00", "Liga Endesa · J9", "Real Madrid – Asisa Joventut"),
    SeasonGame("2026-12-06", "06/12/2026 · 17:00", "Liga Endesa · J10", "Recoletas Salud San Pablo Burgos – Asisa Joventut"),
    SeasonGame("2026-12-08", "08/09-12-2026", "BCL · Grup H · J5", "Rival del grup H · pendent detall oficial"),
    SeasonGame("2026-12-08b", "08/12/2026 · 19:00", "Liga Endesa · J11", "Asisa Joventut – Valencia Basket"),
    SeasonGame("2026-12-13", "13/12/2026 · 12:00", "Liga Endesa · J12", "Asisa Joventut – Monbus Obradoiro"),
    SeasonGame("2026-12-15", "15/16-12-2026", "BCL · Grup H · J6", "Rival del grup H · pendent detall oficial"),
    SeasonGame("2026-12-19", "19/12/2026 · 19:30", "Liga Endesa · J13", "Unicaja – Asisa Joventut"),
    SeasonGame("2026-12-27", "27/12/2026 · 12:00", "Liga Endesa · J14", "Asisa Joventut – Kids&Us Manresa"),
    SeasonGame("2026-12-30", "30/12/2026 · 21:00", "Liga Endesa · J15", "UCAM Murcia – Asisa Joventut"),
    SeasonGame("2027-01-03", "03/01/2027 · 17:00", "Liga Endesa · J16", "Asisa Joventut – Leyma Coruña"),
    SeasonGame("2027-01-09", "09/01/2027 · 19:30", "Liga Endesa · J17", "Asisa Joventut – iLERNA Lleida"),
    SeasonGame("2027-01-17", "17/01/2027 · 12:00", "Liga Endesa · J18", "Surne Bilbao – Asisa Joventut"),
    SeasonGame("2027-01-24", "24/01/2027 · 19:00", "Liga Endesa · J19", "Barça – Asisa Joventut"),
    SeasonGame("2027-01-31", "31/01/2027 · 12:00", "Liga Endesa · J20", "Asisa Joventut – FIATC Girona"),
    SeasonGame("2027-02-07", "07/02/2027 · 18:00", "Liga Endesa · J21", "Valencia Basket – Asisa Joventut"),
    SeasonGame("2027-02-14", "14/02/2027 · 12:00", "Liga Endesa · J22", "Asisa Joventut – Río Breogán"),
    SeasonGame("2027-03-07", "07/03/2027 · 17:00", "Liga Endesa · J23", "Asisa Joventut – Unicaja"),
    SeasonGame("2027-03-14", "14/03/2027 · 12:30", "Liga Endesa · J24", "Casademont Zaragoza – Asisa Joventut"),
    SeasonGame("2027-03-20", "20/03/2027 · 19:30", "Liga Endesa · J25", "Monbus Obradoiro – Asisa Joventut"),
    SeasonGame("2027-03-27", "27/03/2027 · 18:00", "Liga Endesa · J26", "Asisa Joventut – Recoletas Salud San Pablo Burgos"),
    SeasonGame("2027-04-04", "04/04/2027 · 17:00", "Liga Endesa · J27", "Asisa Joventut – Real Madrid"),
    SeasonGame("2027-04-11", "11/04/2027 · 12:00", "Liga Endesa · J28", "iLERNA Lleida – Asisa Joventut"),
    SeasonGame("2027-04-18", "18/04/2027 · 17:00", "Liga Endesa · J29", "Asisa Joventut – La Laguna Tenerife"),
    SeasonGame("2027-04-25", "25/04/2027 · 12:00", "Liga Endesa · J30", "MoraBanc Andorra – Asisa Joventut"),
    SeasonGame("2027-05-02", "02/05/2027 · 17:00", "Liga Endesa · J31", "Asisa Joventut – Kosner Baskonia"),
    SeasonGame("2027-05-09", "09/05/2027 · 12:00", "Liga Endesa · J32", "Leyma Coruña – Asisa Joventut"),
    SeasonGame("2027-05-16", "16/05/2027 · 17:00", "Liga Endesa · J33", "Asisa Joventut – UCAM Murcia"),
    SeasonGame("2027-05-21", "21/22/23-05-2027 · hora pendent", "Liga Endesa · J34", "Kids&Us Manresa – Asisa Joventut"),
).sortedBy { it.sort }

/**
 * Renders the calendar screen. The only state it owns is the fetched remote list. Everything else
 * (the game list, the next game and the starting scroll row) is recomputed from that state and the
 * current date on each recomposition.
 */
@Composable
fun CalendarScreen(onBack: () -> Unit, openUrl: (String) -> Unit) {
    // Null means no remote data has arrived, either because the fetch is still running or because
    // it failed. Null is the only case that falls back to the built-in list.
    var remoteGames by remember { mutableStateOf<List<RemoteCalendarGame>?>(null) }
    // Screens narrower than 370 dp get narrower header buttons. For example, a 360 dp wide screen
    // uses 116 dp for the standings buttons and 96 dp for the back button, instead of 130 dp and
    // 106 dp.
    val compactHeader = LocalConfiguration.current.screenWidthDp < 370
    val headerActionWidth = if (compactHeader) 116.dp else 130.dp
    val headerBackWidth = if (compactHeader) 96.dp else 106.dp

    // Keyed on Unit, so the fetch runs once each time the screen enters composition, and it is
    // cancelled if the screen leaves first. Only a success writes remoteGames. A failure leaves it
    // null, so the built-in list stays on screen.
    LaunchedEffect(Unit) {
        CalendarResultsRepository()
            .fetch()
            .onSuccess { remoteGames = it }
    }

    // Drops remote rows that are not visible or that lack a date text or a matchup, and maps each
    // remaining row onto SeasonGame with gameKey as the sort key. Remote rows are kept in the
    // order received and are not re-sorted. A successful fetch that yields no usable rows gives an
    // empty list, not the built-in one, because the elvis fallback only applies to null.
    val games: List<SeasonGame> = remoteGames
        ?.asSequence()
        ?.filter { it.visible }
        ?.filter { it.dateText.isNotBlank() && it.matchup.isNotBlank() }
        ?.map { remote ->
            SeasonGame(
                sort = remote.gameKey,
                date = remote.dateText,
                competition = remote.competition,
                matchup = remote.matchup,
                score = remote.score,
                played = remote.played,
                statsUrl = remote.statsUrl,
            )
        }
        ?.toList()
        ?: seasonGames

    // The date key uses a fixed-width year-month-day pattern in the default time zone. Plain
    // string comparison of such keys therefore matches date order.
    val todayKey = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
    // Only the first ten characters of each sort key are compared, so a suffixed key such as one
    // ending in "b" still compares by its date part. This is the first match in list order, so the
    // result is the true next game only while the list is in ascending date order. It is -1 when
    // every game is played or in the past, or when the list is empty.
    val nextIndex = games.indexOfFirst { !it.played && it.sort.take(10) >= todayKey }
    // Scrolling starts two rows above the next game, so some recent results stay visible. For
    // example, a next index of 5 starts at 3, and a next index of 1 gives -1, which is clamped to
    // 0. With no next game, the last seven rows are shown: a 47-game list starts at 40, and an
    // empty list starts at 0.
    val startIndex = if (nextIndex >= 0) (nextIndex - 2).coerceAtLeast(0) else (games.size - 7).coerceAtLeast(0)
    // The list state is created once. Its first visible row comes from whichever games list exists
    // on the first composition.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = startIndex)
    Column(Modifier.fillMaxSize()) {

        // With infinite coordinates, the gradient runs diagonally from the bottom-left corner to
        // the top-right corner of the header. It fades from the lighter green to the darkest one.
        Row(
            Modifier
                .fillMaxWidth()
                .background(
                    Brush.linearGradient(
                        colors = listOf(Color(0xFF0B6F59), Color(0xFF005441), Color(0xFF002E24)),
                        start = Offset(0f, Float.POSITIVE_INFINITY),
                        end = Offset(Float.POSITIVE_INFINITY, 0f),
                    ),
                )
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The weight lets the logo and title block take whatever width the fixed-width button
            // column on the right leaves over.
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                Image(painter = painterResource(R.drawable.cjb_logo), contentDescription = "Escut històric CJB", modifier = Modifier.size(54.dp))
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Calendari", color = Color.White, fontWeight = FontWeight.Black, fontFamily = FontFamily.SansSerif, style = MaterialTheme.typography.titleLarge.copy(fontSize = 24.sp, letterSpacing = (-0.6).sp))
                    // The label fills the fixed-width button on a single line and is clipped
                    // rather than wrapped. On compact screens a longer text would be cut off, not
                    // moved to a second line.
                    OutlinedButton(onClick = onBack, modifier = Modifier.width(headerBackWidth).height(29.dp), shape = RoundedCornerShape(7.dp), colors = ButtonDefaults.outlinedButtonColors(containerColor = Color(0xFF005441), contentColor = Color.White), border = BorderStroke(1.dp, Color.White.copy(alpha = 0.38f)), contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)) { Text("Tornar a fils", maxLines = 1, softWrap = false, modifier = Modifier.fillMaxWidth(), overflow = TextOverflow.Clip, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelMedium.copy(fontSize = 13.5.sp, fontWeight = FontWeight.Normal)) }
                }
            }
            // The 28 dp spacer adds a third slot under the two buttons. With the 3 dp gaps, the
            // column is 28 + 3 + 28 + 3 + 28 = 90 dp tall.
            Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.End) {
                // Like the button below it, this only hands a fixed standings address to openUrl.
                // Opening the link is left to the caller.
                OutlinedButton(onClick = { openUrl("https://acb.com/es/liga/clasificacion") }, modifier = Modifier.width(headerActionWidth).height(28.dp), shape = RoundedCornerShape(7.dp), colors = ButtonDefaults.outlinedButtonColors(containerColor = Color(0xFF005441), contentColor = Color.White), border = BorderStroke(1.dp, Color.White.copy(alpha = 0.38f)), contentPadding = PaddingValues(horizontal = 5.dp, vertical = 0.dp)) { Text("Classificació ACB", maxLines = 1, softWrap = false, modifier = Modifier.fillMaxWidth(), overflow = TextOverflow.Clip, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelMedium.copy(fontSize = 12.5.sp, fontWeight = FontWeight.Normal, lineHeight = 12.sp)) }
                OutlinedButton(onClick = { openUrl("https://www.championsleague.basketball/en/standings") }, modifier = Modifier.width(headerActionWidth).height(28.dp), shape = RoundedCornerShape(7.dp), colors = ButtonDefaults.outlinedButtonColors(containerColor = Color(0xFF005441), contentColor = Color.White), border = BorderStroke(1.dp, Color.White.copy(alpha = 0.38f)), contentPadding = PaddingValues(horizontal = 5.dp, vertical = 0.dp)) { Text("Classificació BCL", maxLines = 1, softWrap = false, modifier = Modifier.fillMaxWidth(), overflow = TextOverflow.Clip, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelMedium.copy(fontSize = 12.5.sp, fontWeight = FontWeight.Normal, lineHeight = 12.sp)) }
                Spacer(Modifier.height(28.dp))
            }
        }
        // The row index from itemsIndexed refers to the same games list that nextIndex was
        // computed from, so the two can be compared directly.
        LazyColumn(state = listState, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 9.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            itemsIndexed(games) { index, g ->
                val isNext = index == nextIndex
                // The next game gets a pale amber background and an amber border. Played games get
                // a light blue border, and all others a grey one. Because nextIndex only ever
                // points at an unplayed game, the played and next-game styles never apply to the
                // same card.
                Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(6.dp), colors = CardDefaults.cardColors(containerColor = if (isNext) Color(0xFFFFF3D1) else Color.White), border = BorderStroke(1.dp, if (g.played) Color(0xFFBDD4EE) else if (isNext) Color(0xFFD49A1A) else Color(0xFFC9D1DD))) {
                    Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The chip only displays the date text and does nothing when tapped. Its
                        // fill turns green for played games.
                        AssistChip(onClick = {}, label = { Text(g.date, maxLines = 1) }, shape = RoundedCornerShape(5.dp), colors = AssistChipDefaults.assistChipColors(containerColor = if (g.played) Color(0xFFE3F2E6) else Color(0xFFEAF0FA))); Spacer(Modifier.width(5.dp))
                        Column(Modifier.weight(1f)) {
                            // The competition is kept to one line and the matchup to two. Longer
                            // text ends in an ellipsis, so every card keeps a bounded height.
                            Text(g.competition, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall); Text(g.matchup, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                            // The score line and the stats button appear only for played games. A
                            // missing score shows as empty text. The stats button is added only
                            // when the URL is not blank, and tapping it passes that URL to
                            // openUrl.
                            if (g.played) { Text(g.score.orEmpty(), color = Color(0xFF005441), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge); g.statsUrl.takeIf { it.isNotBlank() }?.let { OutlinedButton(onClick = { openUrl(it) }, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp), modifier = Modifier.height(28.dp), shape = RoundedCornerShape(5.dp)) { Text("🏀 Veure estadístiques del partit", style = MaterialTheme.typography.labelMedium) } } }
                        }
                    }
                }
            }
        }
    }
}
