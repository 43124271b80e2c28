/*
 * Keeps the feed's section list in memory: each section has a key, a label, a colour,
 * subcategories and flags for showing it in the filter and in the editor. The list starts from
 * built-in defaults. loadCached restores the last accepted config from shared preferences, and
 * refreshRemote fetches a newer one over HTTP. Both pass through applyConfig, which swaps in the
 * whole list only when it validates. refreshRemote does blocking network I/O on the calling thread
 * and caches the JSON only after applyConfig accepts it.
 */
package cat.penyafeed.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object FeedTaxonomyConfig {
    private const val PREFS = "sempre_penya_feed_taxonomy"
    private const val CACHE_KEY = "config"

    private val defaults = listOf(
        RemoteFeedSection("Partits", "Partits", true, true, "", listOf("Prèvia", "Crònica", "Post-partit", "Estadístiques")),
        RemoteFeedSection("Media", "Mèdia", true, true, "", listOf("Resum del partit", "Highlights general", "Post-partit", "Àudio", "Vídeo", "Entrevista")),
        RemoteFeedSection("Mercat", "Mercat", true, true, "", listOf("Fitxatge", "No segueix", "Rumor")),
        RemoteFeedSection("Lesions", "Lesions", true, true, "", emptyList()),
        RemoteFeedSection("Altres", "Altres", false, true, "", emptyList()),
    )

    /**
     * The list is replaced whole and never changed in place, so readers on other threads always
     * see one complete list.
     */
    @Volatile
    private var sections: List<RemoteFeedSection> = defaults

    val filterSections: List<String>
        get() = sections.filter { it.filter }.map { it.key }

    val editorSections: List<String>
        get() = sections.filter { it.editor }.map { it.key }

    /**
     * This fallback covers keys that the current config lacks. "Media" still shows "Mèdia", a
     * blank key or "General" shows "Altres", and any other key shows as itself.
     */
    fun displaySection(section: String): String = sections.firstOrNull { it.key == section }?.label
        ?: when (section) {
            "Media" -> "Mèdia"
            "", "General" -> "Altres"
            else -> section
        }

    /**
     * An unknown key gives an empty list rather than null.
     */
    fun subcategories(section: String): List<String> = sections.firstOrNull { it.key == section }?.subcategories.orEmpty()

    /**
     * The result is empty for an unknown key, and also for a key whose configured colour failed
     * validation.
     */
    fun color(section: String): String = sections.firstOrNull { it.key == section }?.color.orEmpty()

    fun loadCached(context: Context) {
        // Cached JSON that is corrupt or rejected is ignored, so the current sections stay in
        // place.
        val cached = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CACHE_KEY, null) ?: return
        runCatching { applyConfig(JSONObject(cached)) }
    }

    fun refreshRemote(context: Context): Boolean {
        val base = BuildConfig.SUPABASE_URL.trim()
        val anon = BuildConfig.SUPABASE_ANON_KEY.trim()
        // No request is made unless both values are set.
        if (base.isBlank() || anon.isBlank()) return false
        return runCatching {
            val select = "/rest/v1/feed_taxonomy_config?id=eq.default&select=config&limit=1"
            val connection = URL(base + select).openConnection() as HttpURLConnection
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("apikey", anon)
            connection.setRequestProperty("User-Agent", "SemprePenya-Android/taxonomy")
            try {
                val code = connection.responseCode
                // Any non-2xx status counts as failure, and the current sections are kept.
                if (code !in 200..299) return@runCatching false
                val raw = connection.inputStream.bufferedReader().use { it.readText() }
                // The response is a JSON array of rows, and only the first row's "config" object
                // is used.
                val configObject = JSONArray(raw).optJSONObject(0)?.optJSONObject("config") ?: return@runCatching false
                if (!applyConfig(configObject)) return@runCatching false
                // Only a config that has been applied is written to the cache, so loadCached
                // restores one that has already passed applyConfig.
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(CACHE_KEY, configObject.toString()).apply()
                true
            } finally {
                connection.disconnect()
            }
        }.getOrDefault(false)
    }

    // Replaces the sections only when at least one parsed section is shown in the filter.
    private fun applyConfig(config: JSONObject): Boolean {
        // A config with no "sections" array is rejected outright.
        val array = config.optJSONArray("sections") ?: return false
        val parsed = mutableListOf<RemoteFeedSection>()
        val seen = linkedSetOf<String>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val key = obj.optString("key").trim()
            // Blank keys and repeated keys are skipped, so the first occurrence of a key wins.
            if (key.isBlank() || !seen.add(key)) continue
            val label = obj.optString("label", key).trim().ifBlank { key }
            // Only the "#RRGGBB" form is kept. For example, "#1a2b3c" stays, while "#abc" or "red"
            // becomes "".
            val color = obj.optString("color", "").trim().takeIf { it.matches(Regex("#[0-9A-Fa-f]{6}")) }.orEmpty()
            val subcategories = buildList {
                obj.optJSONArray("subcategories")?.let { subs ->
                    val seenSubs = linkedSetOf<String>()
                    for (item in 0 until subs.length()) {
                        val value = subs.optString(item).trim()
                        if (value.isNotBlank() && seenSubs.add(value)) add(value)
                    }
                }
            }
            // A section is shown in the filter and in the editor unless its flag is explicitly
            // false.
            parsed += RemoteFeedSection(key, label, obj.optBoolean("filter", true), obj.optBoolean("editor", true), color, subcategories)
        }
        // An empty or entirely invalid array also ends here, because parsed is then empty.
        if (parsed.none { it.filter }) return false
        sections = parsed
        return true
    }
}
