/*
 * Counts this installation once per version code by POSTing to a remote RPC on a background
 * coroutine. registerIfNeeded checks a persisted flag and an in-process pending set, then launches
 * register on the IO scope. A success stores the flag, so later launches skip the call. A failure
 * removes the key from pending, so a later call in the same process can retry.
 */
package cat.penyafeed.app

import android.content.Context
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

object InstallationTracker {
    private const val PREFS = "sempre_penya_install_metrics"
    private const val KEY_PREFIX = "install_counted_v2_"
    /**
     * With a SupervisorJob, a failed launch does not cancel the scope for later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val pending = ConcurrentHashMap.newKeySet<String>()

    fun registerIfNeeded(context: Context) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // This must match the p_version_code sent in register, so each release is counted under
        // its own flag.
        val key = KEY_PREFIX + 66
        if (prefs.getBoolean(key, false)) return

        val base = BuildConfig.SUPABASE_URL.trim()
        val anon = BuildConfig.SUPABASE_ANON_KEY.trim()
        // A request under way or counted in this process makes a second call return; a failure frees it
        if (base.isBlank() || anon.isBlank() || !pending.add(key)) return

        scope.launch {
            val counted = runCatching { register(base, anon) }.getOrDefault(false)
            // After a success the key stays in pending, which keeps repeat calls returning early
            // before the write lands.
            if (counted) prefs.edit().putBoolean(key, true).apply() else pending.remove(key)
        }
    }

    /**
     * Returns true only for a 2xx status. Exceptions propagate to the runCatching in
     * registerIfNeeded.
     */
    private fun register(base: String, anon: String): Boolean {
        val body = JSONObject()
            .put("p_version_name", "0.6.37")
            .put("p_version_code", 66)
            .toString()
        val connection = URL(base + "/rest/v1/rpc/register_app_install").openConnection() as HttpURLConnection
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("apikey", anon)
        connection.setRequestProperty("Authorization", "Bearer " + anon)
        connection.setRequestProperty("Prefer", "return=minimal")
        connection.setRequestProperty("User-Agent", "SemprePenya-Android/install-counter-v2")
        try {
            // Closing the writer flushes the body, which must happen before responseCode sends the
            // request.
            BufferedWriter(OutputStreamWriter(connection.outputStream, Charsets.UTF_8)).use { writer ->
                writer.write(body)
            }
            return connection.responseCode in 200..299
        } finally {
            connection.disconnect()
        }
    }
}
