/*
 * Records one-time release events, such as a version's first open, by posting them to a backend
 * RPC. Each event is registered at most once per event, version code and source on the device.
 * registerEventOnce turns the inputs into a preference key, checks a persisted flag and an
 * in-process pending set, then launches register on an IO scope. Only a 2xx response persists the
 * flag, so a failed event can be sent again later.
 */
package cat.penyafeed.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

object AppMetricsTracker {
    private const val PREFS = "sempre_penya_release_metrics"
    /**
     * SupervisorJob keeps one failed child from cancelling this shared scope for later events.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A thread-safe set, because callers and IO coroutines add and remove keys concurrently.
     */
    private val pending = ConcurrentHashMap.newKeySet<String>()

    fun registerCurrentVersionFirstOpen(context: Context) {
        // The version name, version code and source are fixed literals here and are not read from
        // the build.
        registerEventOnce(context, "first_open", "0.6.37", 66, "app")
    }

    fun registerEventOnce(context: Context, event: String, versionName: String, versionCode: Int, source: String) {
        // Invalid input returns before any storage or network access.
        if (versionCode < 1 || versionName.isBlank() || event.isBlank()) return
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Runs of other characters collapse to one underscore, so "First Open!" becomes
        // "first_open_"; the source below also keeps hyphens.
        val safeEvent = event.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9_]+"), "_")
        val safeSource = source.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9_-]+"), "_")
        // For example, "event_first_open_v66_app".
        val key = "event_${safeEvent}_v${versionCode}_${safeSource}"
        if (prefs.getBoolean(key, false)) return
        // Trailing slashes are stripped so that the RPC path below joins with a single slash.
        val backendUrl = BuildConfig.SUPABASE_URL.trim().trimEnd('/')
        val anonKey = BuildConfig.SUPABASE_ANON_KEY.trim()
        // A key under way or posted in this process makes a second call return; a failure frees it
        if (backendUrl.isBlank() || anonKey.isBlank() || !pending.add(key)) return
        scope.launch {
            // A failed request counts as not registered, so it is retried on a later call
            val ok = runCatching { register(backendUrl, anonKey, safeEvent, versionName, versionCode, safeSource) }
                .getOrDefault(false)
            if (ok) {
                prefs.edit().putBoolean(key, true).apply()
            } else {
                pending.remove(key)
            }
        }
    }

    /**
     * Exceptions from connecting or writing propagate to the caller's runCatching, which treats
     * them as failure.
     */
    private fun register(backendUrl: String, anonKey: String, event: String, versionName: String, versionCode: Int, source: String): Boolean {
        val body = JSONObject()
            .put("p_version_name", versionName)
            .put("p_version_code", versionCode)
            .put("p_event", event)
            .put("p_source", source)
            .toString()
        val connection = URL("$backendUrl/rest/v1/rpc/register_app_release_event").openConnection() as HttpURLConnection
        // Connecting and reading are each limited to 8 seconds.
        connection.connectTimeout = 8_000
        connection.readTimeout = 8_000
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("apikey", anonKey)
        connection.setRequestProperty("Authorization", "Bearer $anonKey")
        // Asks for a minimal response, because only the status code is read.
        connection.setRequestProperty("Prefer", "return=minimal")
        connection.setRequestProperty("User-Agent", "SemprePenya-Android/release-metrics")
        return try {
            connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body) }
            connection.responseCode in 200..299
        } finally {
            // Runs whether the request succeeds or throws.
            connection.disconnect()
        }
    }
}
