/*
 * Sends an editorial correction of a news item (title, section, subcategory, importance and a
 * comment) to a backend RPC over HttpURLConnection, and returns the item with the edited fields
 * applied. `update` trims and validates the input, builds the JSON body, gets a write token from
 * `SupabaseBackend` and calls `postCorrection`, retrying once with a forced token refresh when the
 * server answers 401 or 403. Every outcome, including thrown errors, comes back as a `Result`.
 * `patchTag` and `synchronizedGenericTag` use the same base URL and anon key to write a single tag
 * column.
 */
package cat.penyafeed.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

/**
 * Writes editorial corrections of news items through a Supabase RPC.
 */
class EditorialNewsRepository(context: Context) {
    private val appContext = context.applicationContext
    /**
     * The trailing slash is removed because paths are appended with a leading "/". A value ending
     * in "/" would otherwise produce "//rest/v1/...".
     */
    private val baseUrl = BuildConfig.SUPABASE_URL.trim().trimEnd('/')
    private val anonKey = BuildConfig.SUPABASE_ANON_KEY.trim()
    private val backend = SupabaseBackend(appContext)

    /**
     * When this is false, `update` fails at once without touching the network or the session.
     */
    val configured: Boolean
        get() = baseUrl.isNotBlank() && anonKey.isNotBlank()

    fun hasSession(): Boolean = backend.hasSession()

    /**
     * Runs on the IO dispatcher, so callers can invoke it from the main thread. Validation errors,
     * a failed token fetch and HTTP or IO errors all come back as `Result.failure`; nothing is
     * thrown to the caller.
     */
    suspend fun update(
        item: FeedItem,
        title: String,
        section: String,
        subcategory: String,
        importance: String,
        comment: String,
    ): Result<FeedItem> = withContext(Dispatchers.IO) {
        if (!configured) {
            return@withContext Result.failure(IllegalStateException("Backend no configurat"))
        }

        val cleanTitle = title.trim()
        val cleanSection = section.trim()
        // The subcategory is canonicalized against the already trimmed section, so the two stay
        // consistent with each other.
        val cleanSubcategory = FeedPresentation.canonicalSubcategory(cleanSection, subcategory)
        val cleanImportance = importance.trim()
        val cleanComment = comment.trim()

        if (cleanTitle.isBlank()) {
            return@withContext Result.failure(IllegalArgumentException("El titular no pot quedar buit"))
        }
        if (cleanSection.isBlank()) {
            return@withContext Result.failure(IllegalArgumentException("Cal triar una categoria"))
        }
        // The match is exact and case-sensitive. For example, "important" or "NORMAL" is rejected,
        // while the trimmed " Normal " passes.
        if (cleanImportance !in setOf("Normal", "Important")) {
            return@withContext Result.failure(IllegalArgumentException("Importància no vàlida"))
        }

        // The keys are the RPC's parameter names. The trimmed comment is sent even when it is
        // empty.
        val body = JSONObject()
            .put("p_news_id", item.id)
            .put("p_title", cleanTitle)
            .put("p_section", cleanSection)
            .put("p_tag", cleanSubcategory)
            .put("p_importance", cleanImportance)
            .put("p_comment", cleanComment)
            .toString()

        try {
            // A failed token lookup throws here and is turned into a failure by the catch below.
            var response = postCorrection(backend.accessTokenForWrite().getOrThrow(), body)
            // Retry once with a refreshed token when the server rejects the session.
            if (response.code == 401 || response.code == 403) {
                response = postCorrection(backend.accessTokenForWrite(forceRefresh = true).getOrThrow(), body)
            }
            // A second 401 or 403, after the retry with a refreshed token, becomes a
            // session-expired error. Any other non-2xx status prefers the server's "message"
            // field, then "msg", then a generic text with the status code. A body that isn't JSON
            // just yields an empty message.
            if (response.code !in 200..299) {
                val serverMessage = runCatching {
                    JSONObject(response.raw).let { it.optString("message").ifBlank { it.optString("msg") } }
                }.getOrNull().orEmpty()
                if (response.code == 401 || response.code == 403) {
                    throw IllegalStateException("La sessió d'administrador ha caducat. Torna a iniciar sessió.")
                }
                throw IllegalStateException(
                    serverMessage.ifBlank { "No s'ha pogut desar el canvi (HTTP ${response.code})" },
                )
            }
            // The comment is not stored on the returned item; only the four edited fields are
            // copied over.
            Result.success(
                item.copy(
                    title = cleanTitle,
                    section = cleanSection,
                    tag = cleanSubcategory,
                    importance = cleanImportance,
                ),
            )
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    /** Maps a generic tag of the old section to the generic tag of the new one. */
    private fun synchronizedGenericTag(item: FeedItem, newSection: String): String {
        // If the section is unchanged, the tag is kept. Only tags from the generic set, compared
        // case-insensitively with `Locale.ROOT`, are remapped. For example, "partits" moving to
        // "Lesions" becomes "Lesió", while a generic tag moving to any other section becomes "".
        if (item.section == newSection) {
            return item.tag
        }
        val oldTag = item.tag.trim()
        val genericTags = setOf("mercat", "partit", "partits", "lesió", "lesio", "lesions", "mèdia", "media")
        if (oldTag.lowercase(Locale.ROOT) !in genericTags) {
            return item.tag
        }
        return when (newSection) {
            "Mercat" -> "Mercat"
            "Media" -> "Mèdia"
            "Partits" -> "Partit"
            "Lesions" -> "Lesió"
            else -> ""
        }
    }

    @Throws(IOException::class, JSONException::class)
    private fun patchTag(token: String, newsId: String, tag: String): HttpResponse {
        val encodedId = URLEncoder.encode(newsId, "UTF-8")
        val url = URL("$baseUrl/rest/v1/news?id=eq.$encodedId")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 12_000
            requestMethod = "PATCH"
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("apikey", anonKey)
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Prefer", "return=minimal")
            setRequestProperty("User-Agent", "SemprePenya-Android/editorial-tag-sync")
        }
        val body = JSONObject().put("tag", tag).toString()
        return try {
            BufferedWriter(OutputStreamWriter(connection.outputStream, Charsets.UTF_8)).use {
                it.write(body)
            }
            val code = connection.responseCode
            // An error status may have no error stream; in that case `raw` falls back to an empty
            // string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.let { input ->
                BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use(BufferedReader::readText)
            }.orEmpty()
            HttpResponse(code, raw)
        } finally {
            // Disconnect runs in `finally`, so the connection is released even when writing or
            // reading throws.
            connection.disconnect()
        }
    }

    @Throws(IOException::class)
    private fun postCorrection(token: String, body: String): HttpResponse {
        // Sends the prepared JSON unchanged and returns the status and body instead of throwing on
        // non-2xx statuses, which leaves retry and error mapping to `update`.
        val url = URL("$baseUrl/rest/v1/rpc/apply_news_editorial_correction_v2")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 12_000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("apikey", anonKey)
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Prefer", "return=minimal")
            setRequestProperty("User-Agent", "SemprePenya-Android/editorial")
        }
        return try {
            BufferedWriter(OutputStreamWriter(connection.outputStream, Charsets.UTF_8)).use {
                it.write(body)
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.let { input ->
                BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use(BufferedReader::readText)
            }.orEmpty()
            HttpResponse(code, raw)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * `raw` holds the response or error body as text, or an empty string when there was none.
     */
    private data class HttpResponse(val code: Int, val raw: String)
}
