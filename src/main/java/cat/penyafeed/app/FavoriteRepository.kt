/*
 * Keeps the favourite item ids as one string set in the app's private preferences; toggle reads
 * the whole set, flips one id and writes the new set back.
 */
package cat.penyafeed.app

import android.content.Context

class FavoriteRepository(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("bojos_penya_favorites", Context.MODE_PRIVATE)

    fun ids(): Set<String> = prefs.getStringSet(KEY_IDS, emptySet()).orEmpty().toSet()

    fun toggle(id: String): Set<String> {
        val current = ids()
        // Toggling "a" in {"a","b"} stores and returns {"b"}; toggling "a" again gives {"a","b"}.
        val updated = if (id in current) current - id else current + id
        prefs.edit().putStringSet(KEY_IDS, updated).apply()
        return updated
    }

    companion object {
        private const val KEY_IDS = "favorite_ids"
    }
}
