/*
 * Supplies the feed from a local JSON cache, a bundled sample asset, or a remote source, and
 * always trims items with RetentionPolicy using the caller's favorite IDs. refresh chooses the
 * source: SupabaseBackend when configured, else the build's legacy URL if set, else the cache or
 * sample. Successful remote fetches merge multimedia items, then overwrite the cache file that
 * loadCachedOrSample reads first. File and network work runs on the IO dispatcher.
 */
package cat.penyafeed.app

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FeedRepository(private val context: Context) {
    /**
     * Init blocks and property initializers run in declaration order, so the taxonomy cache loads
     * before SupabaseBackend is created.
     */
    init {
        FeedTaxonomyConfig.loadCached(context)
    }
    private val supabase = SupabaseBackend(context)

    private fun getCacheFile(): File {
        return File(context.filesDir, "feed_cache_v051.json")
    }

    private fun bundledSample(): FeedPayload {
        val raw = context.assets.open("sample_feed.json").bufferedReader().use { it.readText() }
        return FeedParser.parse(raw)
    }

    suspend fun loadCachedOrSample(favoriteIds: Set<String> = emptySet()): FeedPayload = withContext(Dispatchers.IO) {
        // A cache file wins even if stale; the sample is used only when none exists.
        val payload = if (getCacheFile().exists()) FeedParser.parse(getCacheFile().readText()) else bundledSample()
        payload.copy(items = RetentionPolicy.apply(payload.items, favoriteIds))
    }

    suspend fun refresh(favoriteIds: Set<String> = emptySet()): Result<FeedPayload> = withContext(Dispatchers.IO) {
        FeedTaxonomyConfig.refreshRemote(context)
        if (!supabase.configured) {
            // No legacy feed URL is set in this build.
            val legacyUrl = BuildConfig.FEED_API_URL.trim()
            if (legacyUrl.isNotBlank()) return@withContext refreshLegacyUrl(favoriteIds)
            return@withContext Result.success(loadCachedOrSample(favoriteIds))
        }
        // A failed fetch passes through unchanged and leaves the cache as it was; an exception
        // from the cache write escapes map and is thrown.
        supabase.fetchFeed().map { remote ->
            val merged = FeedPayload(remote.generatedAt, FeedPresentation.mergeMultimedia(remote.items))
            val payload = merged.copy(items = RetentionPolicy.apply(merged.items, favoriteIds))
            getCacheFile().writeText(FeedParser.encode(payload))
            payload
        }
    }

    private suspend fun refreshLegacyUrl(favoriteIds: Set<String>): Result<FeedPayload> = withContext(Dispatchers.IO) {
        val legacyUrl = BuildConfig.FEED_API_URL.trim()
        runCatching {
            val connection = (URL(legacyUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10000
                readTimeout = 10000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "BojosPenya-Android/0.5.1")
            }
            try {
                // The error is caught by runCatching as a failed Result, and finally still
                // disconnects.
                if (connection.responseCode !in 200..299) error("HTTP ${connection.responseCode}")
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                val payload = FeedParser.parse(body)
                val merged = FeedPayload(payload.generatedAt, FeedPresentation.mergeMultimedia(payload.items))
                // The cache stores the already-trimmed payload.
                merged.copy(items = RetentionPolicy.apply(merged.items, favoriteIds)).also {
                    getCacheFile().writeText(FeedParser.encode(it))
                }
            } finally {
                connection.disconnect()
            }
        }
    }
}
