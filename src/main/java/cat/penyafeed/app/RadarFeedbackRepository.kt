/*
 * Reads and writes admin review verdicts for news items through a Supabase REST backend using
 * plain HttpURLConnection calls. Both public calls need the build-time URL and key plus a session
 * from SupabaseBackend, run on Dispatchers.IO, and send every request through requestWithRefresh,
 * which retries once with a forced token refresh. review makes two separate requests, upserting
 * the verdict and then patching the news row, so a failure in the second leaves the verdict stored
 * with publication unchanged. Errors inside the request steps come back as Result.failure.
 */
package cat.penyafeed.app

import android.content.Context
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class RadarFeedbackRepository(context: Context) {
    /**
     * Trailing slashes are dropped because every path starts with "/", so concatenation never
     * yields a double slash.
     */
    private val baseUrl = BuildConfig.SUPABASE_URL.trim().trimEnd('/')
    private val anonKey = BuildConfig.SUPABASE_ANON_KEY.trim()
    private val auth = SupabaseBackend(context.applicationContext)

    /**
     * When either build value is blank, both public calls fail before any network use.
     */
    val configured: Boolean
        get() = baseUrl.isNotBlank() && anonKey.isNotBlank()

    fun hasSession(): Boolean = auth.hasSession()

    suspend fun fetchReviews(): Result<Map<String, NewsReview>> = withContext(Dispatchers.IO) {
        if (!configured || !hasSession()) {
            return@withContext Result.failure(IllegalStateException("Cal iniciar sessió com a administrador"))
        }
        runCatching {
            val token = auth.accessTokenForWrite().getOrThrow()
            val response = requestWithRefresh(
                "GET",
                "/rest/v1/news_reviews?select=news_id,verdict,reason,comment",
                null,
                token
            )
            val rows = JSONArray(response)
            // Rows with a blank news_id are skipped, and if two rows share an id the later row
            // replaces the earlier one in the map.
            buildMap {
                for (index in 0 until rows.length()) {
                    val row = rows.getJSONObject(index)
                    val id = row.optString("news_id").trim()
                    if (id.isNotBlank()) {
                        put(
                            id,
                            NewsReview(
                                id,
                                row.optString("verdict"),
                                row.optString("reason"),
                                row.optString("comment")
                            )
                        )
                    }
                }
            }
        }
    }

    suspend fun review(
        item: FeedItem,
        verdict: String,
        reason: String? = null,
        comment: String? = null
    ): Result<Unit> = withContext(Dispatchers.IO) {
        if (!configured || !hasSession()) {
            return@withContext Result.failure(IllegalStateException("Cal iniciar sessió com a administrador"))
        }
        // The verdict must exactly match one of these two lowercase values, and it is checked
        // before any token or network use.
        if (verdict !in setOf("accepted", "rejected")) {
            return@withContext Result.failure(IllegalArgumentException("Valoració no vàlida"))
        }
        runCatching {
            val token = auth.accessTokenForWrite().getOrThrow()
            // on_conflict with merge-duplicates makes this POST an upsert, so a repeat review of
            // an item by the same user overwrites that row. Blank reason or comment values are
            // sent as JSON null, and only the comment is trimmed.
            requestWithRefresh(
                method = "POST",
                path = "/rest/v1/news_reviews?on_conflict=news_id,user_id",
                body = JSONObject()
                    .put("news_id", item.id)
                    .put("verdict", verdict)
                    .put("reason", reason?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                    .put("comment", comment?.takeIf { it.isNotBlank() }?.trim() ?: JSONObject.NULL)
                    .put("updated_at", SupabaseBackend.nowIso())
                    .toString(),
                initialToken = token,
                extraHeaders = mapOf("Prefer" to "resolution=merge-duplicates,return=minimal")
            )
            // Only accepted news stays published
            requestWithRefresh(
                method = "PATCH",
                path = "/rest/v1/news?id=eq.${encode(item.id)}",
                body = JSONObject().put("published", verdict == "accepted").toString(),
                initialToken = auth.accessTokenForWrite().getOrThrow(),
                extraHeaders = mapOf("Prefer" to "return=minimal")
            )
            // Makes the block's result Unit, discarding the PATCH response text.
            Unit
        }
    }

    private suspend fun requestWithRefresh(
        method: String,
        path: String,
        body: String? = null,
        initialToken: String,
        extraHeaders: Map<String, String> = emptyMap()
    ): String {
        // Only a 401 or 403 triggers the retry. Other HTTP or I/O errors propagate, and a failure
        // on the second attempt is not retried.
        return try {
            request(method, path, body, initialToken, extraHeaders)
        } catch (error: HttpStatusException) {
            if (error.code != 401 && error.code != 403) throw error
            // Retry once with a forcibly refreshed token
            val freshToken = auth.accessTokenForWrite(true).getOrThrow()
            request(method, path, body, freshToken, extraHeaders)
        }
    }

    private fun request(
        method: String,
        path: String,
        body: String? = null,
        bearer: String,
        extraHeaders: Map<String, String> = emptyMap()
    ): String {
        // Connect and read each time out after 12 seconds.
        val connection = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 12_000
            requestMethod = method
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("apikey", anonKey)
            setRequestProperty("Authorization", "Bearer $bearer")
            setRequestProperty("User-Agent", "SemprePenya-Android/radar-feedback")
            extraHeaders.forEach { (name, value) -> setRequestProperty(name, value) }
            if (body != null) {
                doOutput = true
                // Setting doOutput allows the body to be written here. This happens before
                // responseCode is read, which is when the exchange completes.
                OutputStreamWriter(outputStream, Charsets.UTF_8).buffered().use { writer -> writer.write(body) }
            }
        }
        try {
            val code = connection.responseCode
            // errorStream can be null, so the response text falls back to an empty string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // The error text comes from "message", or from "msg" if that is blank. A non-JSON
                // body or two blank fields gives a generic text, such as "HTTP 500".
                val message = runCatching {
                    val payload = JSONObject(response)
                    payload.optString("message").ifBlank { payload.optString("msg") }
                }.getOrNull().orEmpty()
                throw HttpStatusException(code, message.ifBlank { "HTTP $code" })
            }
            return response
        } finally {
            // Runs after the body is read or the status exception is thrown, so the connection is
            // released on both paths.
            connection.disconnect()
        }
    }

    /**
     * Form-encodes the id for the eq filter. A space becomes "+".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Carries the status code so that requestWithRefresh can decide whether to retry.
     */
    private class HttpStatusException(val code: Int, message: String) : RuntimeException(message)
}
