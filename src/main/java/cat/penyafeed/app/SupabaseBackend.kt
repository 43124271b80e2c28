/*
 * Reads published news from a Supabase backend, signs an admin in with email and password, and
 * posts news rows written by hand, all over plain HttpURLConnection calls. Session tokens are kept
 * in a private SharedPreferences file. signIn and the refresh path in accessTokenForWrite both
 * store them through saveSession, and publish gets its bearer token from accessTokenForWrite. Each
 * public suspend call checks configured first, runs on Dispatchers.IO and returns errors as a
 * Result failure. All HTTP goes through request, which turns a non-2xx response into an exception
 * carrying the server's message.
 */
package cat.penyafeed.app

import android.content.Context
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class SupabaseBackend(private val context: Context) {
    private val baseUrl = BuildConfig.SUPABASE_URL.trim().trimEnd('/')
    private val anonKey = BuildConfig.SUPABASE_ANON_KEY.trim()
    /**
     * Holds access_token, refresh_token, access_token_expires_at (epoch seconds) and admin_email,
     * which every session method reads or writes.
     */
    private val prefs = context.getSharedPreferences("bojos_penya_admin", Context.MODE_PRIVATE)

    /**
     * When false, signIn, accessTokenForWrite, fetchFeed and publish fail at once without touching
     * the network.
     */
    val configured: Boolean
        get() = baseUrl.isNotBlank() && anonKey.isNotBlank()

    fun hasSession(): Boolean {
        val token = prefs.getString("access_token", null)?.takeIf { it.isNotBlank() } ?: return false
        val refreshToken = prefs.getString("refresh_token", null)?.takeIf { it.isNotBlank() }
        // A refresh token alone counts as a session even if the access token is stale, because
        // accessTokenForWrite can renew it. Without a refresh token, only an access token that is
        // not within a minute of expiry qualifies.
        return refreshToken != null || !isAccessTokenExpired(token)
    }

    /**
     * Clears all four session keys. The refresh-failure path in accessTokenForWrite clears only
     * three and keeps admin_email.
     */
    fun signOut() {
        prefs.edit()
            .remove("access_token")
            .remove("refresh_token")
            .remove("access_token_expires_at")
            .remove("admin_email")
            .apply()
    }

    fun adminEmail(): String = prefs.getString("admin_email", "").orEmpty()

    /**
     * The trimmed email is both sent and stored as admin_email. A failed request or a response
     * without access_token comes back as a failure and leaves the stored session unchanged.
     */
    suspend fun signIn(email: String, password: String): Result<Unit> = withContext(Dispatchers.IO) {
        if (!configured) return@withContext Result.failure(IllegalStateException("Backend no configurat"))
        runCatching {
            val body = JSONObject()
                .put("email", email.trim())
                .put("password", password)
                .toString()
            val response = request("POST", "/auth/v1/token?grant_type=password", body)
            val json = JSONObject(response)
            saveSession(json, email.trim())
        }
    }

    /**
     * With forceRefresh false, a stored token that is still valid is returned as is. Otherwise the
     * refresh token is exchanged for a new one.
     */
    suspend fun accessTokenForWrite(forceRefresh: Boolean = false): Result<String> = withContext(Dispatchers.IO) {
        if (!configured) return@withContext Result.failure(IllegalStateException("Backend no configurat"))
        val storedToken = prefs.getString("access_token", null)?.takeIf { it.isNotBlank() }
        if (!forceRefresh && storedToken != null && !isAccessTokenExpired(storedToken)) {
            return@withContext Result.success(storedToken)
        }

        val refreshToken = prefs.getString("refresh_token", null)?.takeIf { it.isNotBlank() }
            ?: return@withContext Result.failure(IllegalStateException("La sessió d'administrador ha caducat. Torna a iniciar sessió."))

        val result = runCatching {
            val body = JSONObject()
                .put("refresh_token", refreshToken)
                .toString()
            val response = request("POST", "/auth/v1/token?grant_type=refresh_token", body)
            val json = JSONObject(response)
            // Passing the stored email keeps admin_email unchanged. saveSession also keeps the old
            // refresh token if the response omits one.
            saveSession(json, adminEmail())
            json.getString("access_token")
        }
        // Any refresh failure, including a network error, drops the tokens so hasSession turns
        // false and the admin must sign in again.
        if (result.isFailure) {
            prefs.edit()
                .remove("access_token")
                .remove("refresh_token")
                .remove("access_token_expires_at")
                .apply()
        }
        result
    }

    suspend fun fetchFeed(): Result<FeedPayload> = withContext(Dispatchers.IO) {
        if (!configured) return@withContext Result.failure(IllegalStateException("Backend no configurat"))
        runCatching {
            // PostgREST filters: only rows with published true, newest detected_at first.
            val path = "/rest/v1/news" +
                "?select=*" +
                "&published=eq.true" +
                "&order=detected_at.desc"
            val rows = JSONArray(request("GET", path))
            // After mapping, rows are deduplicated by url, or by id when url is blank, and the
            // first one is kept. Because of the ordering, two rows sharing a url keep the one
            // detected most recently.
            val items = (0 until rows.length()).map { index ->
                val item = rows.getJSONObject(index)
                val type = item.optString("type", "noticia")
                // Used only when the row has no is_media field.
                val mediaByDefault = type in setOf("video", "podcast", "audio", "foto")
                FeedItem(
                    id = item.optString("id", item.optString("url")),
                    title = item.optString("title"),
                    source = item.optString("source"),
                    sourceId = item.optString("source_id"),
                    context = item.optString("context"),
                    url = item.optString("url"),
                    publishedAt = item.optString("published_at"),
                    detectedAt = item.optString("detected_at"),
                    section = item.optString("section", "Altres"),
                    tag = item.optString("tag"),
                    type = type,
                    importance = normalizeImportance(item.optString("importance", "Normal")),
                    isRumor = item.optBoolean("is_rumor", false),
                    isMedia = if (item.has("is_media")) item.optBoolean("is_media") else mediaByDefault,
                    mediaLinks = parseMediaLinks(item.optJSONArray("media_links")),
                    contentGroup = item.optString("content_group"),
                )
            }.distinctBy { item -> if (item.url.isNotBlank()) "url:${item.url}" else item.id }
            // The payload timestamp is the fetch time in UTC, not any row's time.
            FeedPayload(nowIso(), items)
        }
    }

    suspend fun publish(draft: ManualNewsDraft): Result<Unit> = withContext(Dispatchers.IO) {
        if (!configured) return@withContext Result.failure(IllegalStateException("Backend no configurat"))
        // This may trigger a token refresh. Its failure is returned unchanged, before any row is
        // built.
        val token = accessTokenForWrite().getOrElse { return@withContext Result.failure(it) }
        runCatching {
            val now = nowIso()
            val row = JSONObject().apply {
                put("id", "manual-${System.currentTimeMillis()}")
                put("title", draft.title.trim())
                // A blank source becomes "Sempre Penya" when there is no url and "Afegit
                // manualment" otherwise.
                put("source", draft.source.trim().ifBlank { if (draft.url.isBlank()) "Sempre Penya" else "Afegit manualment" })
                put("source_id", "manual")
                put("context", draft.context.trim())
                put("url", draft.url.trim())
                put("published_at", now)
                put("detected_at", now)
                // "General" is stored as "Altres", which is the same default fetchFeed uses for a
                // missing section.
                put("section", if (draft.section == "General") "Altres" else draft.section)
                put("tag", draft.tag.trim())
                put("type", draft.type)
                put("importance", normalizeImportance(draft.importance))
                put("is_rumor", draft.isRumor)
                // Choosing the Media section forces is_media to true whatever the draft says.
                put("is_media", draft.isMedia || draft.section == "Media")
                put("content_group", draft.contentGroup.trim())
                // Links with a blank url are dropped, the same rule parseMediaLinks applies when
                // reading.
                put("media_links", JSONArray().also { links ->
                    draft.mediaLinks.forEach { link ->
                        if (link.url.isNotBlank()) {
                            links.put(JSONObject()
                                .put("kind", link.kind)
                                .put("url", link.url.trim())
                                .put("label", link.label.trim()))
                        }
                    }
                })
                put("published", true)
            }
            // return=minimal asks the server not to echo the row back, and the response text is
            // ignored.
            request("POST", "/rest/v1/news", row.toString(), bearer = token, extraHeaders = mapOf("Prefer" to "return=minimal"))
            Unit
        }
    }

    /**
     * Entries that are not objects, or whose trimmed url is blank, are skipped. kind and label are
     * kept untrimmed.
     */
    private fun parseMediaLinks(array: JSONArray?): List<FeedMediaLink> {
        if (array == null) return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val link = array.optJSONObject(index) ?: return@mapNotNull null
            val url = link.optString("url").trim()
            if (url.isBlank()) null else FeedMediaLink(link.optString("kind"), url, link.optString("label"))
        }
    }

    /**
     * expires_at is used when positive; otherwise it is now plus expires_in, defaulting to 3600.
     * For example, with now = 1000 and expires_in = 3600 the result is 4600. A blank refresh token
     * or email never overwrites the stored one.
     */
    private fun saveSession(json: JSONObject, email: String) {
        val accessToken = json.getString("access_token")
        val refreshToken = json.optString("refresh_token").takeIf { it.isNotBlank() }
            ?: prefs.getString("refresh_token", null)
        val expiresAt = json.optLong("expires_at", 0L).takeIf { it > 0L }
            ?: (System.currentTimeMillis() / 1000L + json.optLong("expires_in", 3600L))
        prefs.edit().apply {
            putString("access_token", accessToken)
            if (!refreshToken.isNullOrBlank()) putString("refresh_token", refreshToken)
            putLong("access_token_expires_at", expiresAt)
            if (email.isNotBlank()) putString("admin_email", email)
        }.apply()
    }

    private fun isAccessTokenExpired(token: String): Boolean {
        val nowSeconds = System.currentTimeMillis() / 1000L
        val storedExpiresAt = prefs.getLong("access_token_expires_at", 0L)
        // The stored expiry wins, and the JWT exp claim is used only when none is stored. If both
        // are 0, then 0 <= now + 60, so the token counts as expired.
        val expiresAt = if (storedExpiresAt > 0L) storedExpiresAt else jwtExpiry(token)
        // Tokens that expire within the next minute count as expired.
        return expiresAt <= nowSeconds + 60L
    }

    // Reads the "exp" claim from the JWT payload; 0 when it cannot be decoded.
    private fun jwtExpiry(token: String): Long = runCatching {
        val payload = token.split('.').getOrNull(1) ?: return 0L
        // JWT segments are base64url without padding, hence these flags. Malformed input lands in
        // runCatching and yields 0.
        val bytes = Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        JSONObject(String(bytes, Charsets.UTF_8)).optLong("exp", 0L)
    }.getOrDefault(0L)

    /**
     * Always sends apikey, and sends Authorization only when a bearer is given. extraHeaders are
     * applied last, so they can override earlier headers.
     */
    private fun request(
        method: String,
        path: String,
        body: String? = null,
        bearer: String? = null,
        extraHeaders: Map<String, String> = emptyMap(),
    ): String {
        val url = URL("$baseUrl$path")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 12000
            readTimeout = 12000
            requestMethod = method
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("apikey", anonKey)
            if (!bearer.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $bearer")
            setRequestProperty("User-Agent", "SemprePenya-Android/session")
            extraHeaders.forEach { (key, value) -> setRequestProperty(key, value) }
            if (body != null) {
                doOutput = true
                // Writing the body here means the request is sent once responseCode is read below.
                outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body) }
            }
        }
        try {
            val code = connection.responseCode
            // errorStream can be null, in which case the response text is empty.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // The error text is taken from "message", falling back to "msg". For example, a
                // 400 with {"msg":"Invalid login"} throws "Invalid login", while a non-JSON body
                // throws "HTTP 400".
                val message = runCatching {
                    val error = JSONObject(response)
                    error.optString("message").ifBlank { error.optString("msg") }
                }.getOrDefault("")
                throw IllegalStateException(message.ifBlank { "HTTP $code" })
            }
            return response
        } finally {
            // Runs on both success and the thrown error path.
            connection.disconnect()
        }
    }

    companion object {
        /**
         * "Important" or "alta" in any letter case maps to "Important"; everything else, blank
         * included, maps to "Normal".
         */
        fun normalizeImportance(value: String): String = if (
            value.equals("Important", ignoreCase = true) || value.equals("alta", ignoreCase = true)
        ) "Important" else "Normal"

        /**
         * A fresh formatter is built each call, giving UTC time to whole seconds with a literal Z
         * suffix.
         */
        fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())
    }
}
