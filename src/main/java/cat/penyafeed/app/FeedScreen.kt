/*
 * Composes the feed screen: it shows the cached or bundled feed, starts one refresh, and filters
 * the list by section and source chips. All screen state lives in remembered MutableStates shared
 * with the helper actions (refresh, review, edit), which write their results back into them. A
 * screen string swaps the whole view for the calendar or stats screen. The admin and edit dialogs
 * draw over the feed while their state is set.
 */
package cat.penyafeed.app

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Pairs each notification level with its chip label, in the order the chips show.
 */
private val levelLabels = listOf(NotificationLevel.NONE to "Cap", NotificationLevel.IMPORTANT to "Importants", NotificationLevel.ALL to "Totes")

/**
 * The news feed: cached or bundled items first, then one refresh. Opens the calendar, the season
 * stats and the admin dialog; while an admin session exists, each item can be reviewed and edited.
 */
@Composable
fun FeedScreen(openUrl: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = remember { FeedRepository(context) }
    val favorites = remember { FavoriteRepository(context) }
    val backend = remember { SupabaseBackend(context.applicationContext) }
    val radarFeedbackRepository = remember { RadarFeedbackRepository(context) }
    val editorialRepository = remember { EditorialNewsRepository(context) }
    val notificationPreferences = remember { NotificationPreferences(context) }
    val payload = remember { mutableStateOf(FeedPayload("", emptyList())) }
    val loading = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val favoriteIds = remember { mutableStateOf(favorites.ids()) }
    val newsReviews = remember { mutableStateOf<Map<String, NewsReview>>(emptyMap()) }
    // Read once here; afterwards only closing the admin dialog, or an action handed this state,
    // changes it.
    val adminMode = remember { mutableStateOf(backend.hasSession()) }
    val showAdmin = remember { mutableStateOf(false) }
    val editingItem = remember { mutableStateOf<FeedItem?>(null) }
    val editBusy = remember { mutableStateOf(false) }
    val editError = remember { mutableStateOf<String?>(null) }
    var level by remember { mutableStateOf(notificationPreferences.level) }
    var section by remember { mutableStateOf<String?>(null) }
    var source by remember { mutableStateOf<String?>(null) }
    var screen by remember { mutableStateOf("feed") }
    // Holds the same MutableStates the list reads, so a refresh from the button, the first effect
    // or a publish writes straight into what's shown.
    val onRefresh = remember { RefreshFeedAction(scope, repository, loading, favoriteIds, payload, message) }

    // Runs once: the cached or bundled payload is shown before the network refresh, which replaces
    // it on success. These effects sit above the early returns, so they stay composed while the
    // calendar or stats screen is open, and coming back doesn't rerun them.
    LaunchedEffect(Unit) {
        payload.value = repository.loadCachedOrSample(favoriteIds.value)
        onRefresh()
    }
    // Restarts whenever adminMode flips. Reviews are fetched only when it becomes true, so signing
    // in loads the verdicts.
    LaunchedEffect(adminMode.value) {
        if (adminMode.value) loadNewsReviews(radarFeedbackRepository, newsReviews)
    }

    // Early return: the feed, its chips and its dialogs aren't composed while another screen is
    // shown; onBack sets the string back to "feed".
    if (screen == "calendar") return CalendarScreen(onBack = { screen = "feed" }, openUrl = openUrl)
    if (screen == "stats") return SeasonStatsScreen(SeasonStatsRepository(), onBack = { screen = "feed" })

    val items = payload.value.items
    // A null filter matches everything and both filters must pass. For example, section "Partits"
    // with no source keeps every Partits item from any source.
    val shown = items.filter { (section == null || it.section == section) && (source == null || FeedPresentation.sourceKey(it) == source) }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().background(Color(0xFF005441)).padding(horizontal = 8.dp, vertical = 4.dp).horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Fils", color = Color.White, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
            listOf("Actualitza" to onRefresh, "Calendari" to { screen = "calendar" }, "Estadístiques" to { screen = "stats" }, "Admin" to { showAdmin.value = true })
                .forEach { (label, action) -> TextButton(onClick = action) { Text(label, color = Color.White) } }
        }
        Column(Modifier.padding(horizontal = 8.dp)) {
            if (loading.value) Text("Actualitzant…")
            message.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Tapping the selected chip clears the filter and tapping another picks it. A blank
            // section colour gives no tint, so that chip keeps the default colours.
            ChipRow(FeedPresentation.filterSections, { it == section }, { section = if (section == it) null else it }, { FeedPresentation.displaySection(it) }) {
                FeedPresentation.sectionColor(it).takeIf(String::isNotBlank)?.let { hex -> Color(android.graphics.Color.parseColor(hex)) }
            }
            // Source chips are built from all items, not from the filtered list, so their counts
            // don't change with the section filter.
            ChipRow(FeedPresentation.sourceOptions(items), { it.key == source }, { source = if (source == it.key) null else it.key }, { "${it.name} (${it.count})" })
            // The chosen level is written to NotificationPreferences at once, as well as being
            // held in state.
            ChipRow(levelLabels, { it.first == level }, { level = it.first; notificationPreferences.level = it.first }, { "Avisos: ${it.second}" })
        }
        LazyColumn(contentPadding = PaddingValues(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The id is the lazy key, so item ids must be unique within the list; Compose throws
            // on duplicate keys.
            items(shown, key = { it.id }) { item ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(item.title, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                            // toggle persists the change and returns the new set, which replaces
                            // the state so every star recomposes.
                            TextButton(onClick = { favoriteIds.value = favorites.toggle(item.id) }) { Text(if (item.id in favoriteIds.value) "★" else "☆") }
                        }
                        Text("${item.source} · ${FeedPresentation.taxonomyLabel(item)} · ${LocalFeedTime.format(item.publishedAt)}", style = MaterialTheme.typography.labelMedium)
                        if (item.context.isNotBlank()) Text(item.context, style = MaterialTheme.typography.bodyMedium)
                        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            FeedPresentation.mediaLinks(item).forEach { link -> OutlinedButton(onClick = { openUrl(link.url) }) { Text(FeedPresentation.actionLabel(link)) } }
                        }
                        if (adminMode.value) Row(verticalAlignment = Alignment.CenterVertically) {
                            // Items with no review in the loaded map show "pendent".
                            Text("Valoració: ${newsReviews.value[item.id]?.verdict ?: "pendent"}", Modifier.weight(1f))
                            TextButton(onClick = { scope.launch { acceptReviewAction(radarFeedbackRepository, item, newsReviews, message, adminMode, showAdmin) } }) { Text("Accepta") }
                            // Clearing the old error first keeps a previous failed save's message
                            // off the new dialog.
                            TextButton(onClick = { editError.value = null; editingItem.value = item }) { Text("Edita") }
                        }
                    }
                }
            }
        }
    }

    if (showAdmin.value) {
        // Closing re-reads the session, so a sign-in or sign-out inside the dialog switches admin
        // mode and, through it, the review effect above.
        val close = { showAdmin.value = false; adminMode.value = backend.hasSession() }
        AdminPreviewDialog(onDismiss = close, onPublished = { close(); onRefresh() })
    }
    // The dialog shows while editingItem is set and dismissing clears it. The save helper gets the
    // same state to report busy, errors and the result.
    editingItem.value?.let { item ->
        EditorialEditDialog(item, editBusy.value, editError.value, onDismiss = { editingItem.value = null }) { title, newSection, subcategory, importance, note ->
            scope.launch {
                saveEditorialChange(editorialRepository, item, title, newSection, subcategory, importance, note, editBusy, editError, payload, editingItem, message)
            }
        }
    }
}

/**
 * Generic row of filter chips whose selection, click, label and tint all come from each option.
 * With a tint, unselected chips use it at 25% alpha and the selected chip at full strength; a null
 * tint keeps the Material defaults.
 */
@Composable
private fun <T> ChipRow(options: List<T>, selected: (T) -> Boolean, onSelect: (T) -> Unit, label: (T) -> String, tint: (T) -> Color? = { null }) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { option ->
            val color = tint(option)
            FilterChip(
                selected = selected(option),
                onClick = { onSelect(option) },
                label = { Text(label(option)) },
                colors = if (color == null) FilterChipDefaults.filterChipColors() else FilterChipDefaults.filterChipColors(containerColor = color.copy(alpha = 0.25f), selectedContainerColor = color),
            )
        }
    }
}
