/*
 * Reads a remote switch for notifications. enabled downloads a public JSON file from the
 * configured Supabase storage on the IO dispatcher. It returns true only when
 * notifications_enabled is the JSON boolean true. A base URL that isn't https on supabase.co gives
 * false, and so do a non-200 reply, malformed JSON or any network error.
 */
package cat.penyafeed.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object RemoteNotificationControl {
    suspend fun enabled(): Boolean = withContext(Dispatchers.IO) {
        val base = BuildConfig.SUPABASE_URL.trim()
        if (!base.startsWith("https://") || !base.endsWith(".supabase.co")) return@withContext false
        runCatching {
            val url = URL(
                "$base/storage/v1/object/public/app-downloads/notification-settings.json"
            )
            val connection = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 6500
                readTimeout = 6500
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-cache")
            }
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return@runCatching false
                val payload = connection.inputStream.bufferedReader().use { it.readText() }
                JSONObject(payload).opt("notifications_enabled") == true
            } finally {
                // Runs on every path, the early non-200 return included.
                connection.disconnect()
            }
        }.getOrDefault(false)
    }
}
