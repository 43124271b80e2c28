/*
 * Converts feed JSON text to a FeedPayload and back using org.json. parse walks the root "items"
 * array and fills each FeedItem with per-key fallbacks. It cleans each entry's media links through
 * parseLinks. It then passes the whole list to FeedPresentation.mergeMultimedia before wrapping it
 * with generatedAt. encode writes the same key names that parse reads, but takes each entry's
 * links from FeedPresentation.mediaLinks.
 */
package cat.penyafeed.app

import org.json.JSONArray
import org.json.JSONObject

object FeedParser {
    /**
     * Throws JSONException when raw is not a JSON object, lacks an "items" array, or has a
     * non-object element in that array; missing keys inside an entry never throw.
     */
    fun parse(raw: String): FeedPayload {
        val root = JSONObject(raw)
        val array = root.getJSONArray("items")
        val items = buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                // An entry without "type" counts as "noticia"; only video, podcast, audio and foto
                // are media by default.
                val type = item.optString("type", "noticia")
                val defaultIsMedia = type in setOf("video", "podcast", "audio", "foto")
                // id falls back to url, then to empty text. An explicit isMedia key wins: type
                // "video" with isMedia false gives false, while a non-boolean value falls back to
                // the type default.
                add(
                    FeedItem(
                        id = item.optString("id", item.optString("url")),
                        title = item.optString("title"),
                        source = item.optString("source"),
                        sourceId = item.optString("sourceId"),
                        context = item.optString("context"),
                        url = item.optString("url"),
                        publishedAt = item.optString("publishedAt"),
                        detectedAt = item.optString("detectedAt"),
                        section = item.optString("section", "Altres"),
                        tag = item.optString("tag"),
                        type = type,
                        importance = item.optString("importance", "Normal"),
                        isRumor = item.optBoolean("isRumor", false),
                        isMedia = if (item.has("isMedia")) item.optBoolean("isMedia", defaultIsMedia) else defaultIsMedia,
                        mediaLinks = parseLinks(item.optJSONArray("mediaLinks")),
                        contentGroup = item.optString("contentGroup")
                    )
                )
            }
        }
        return FeedPayload(root.optString("generatedAt"), FeedPresentation.mergeMultimedia(items))
    }

    fun encode(payload: FeedPayload): String {
        val root = JSONObject()
        root.put("generatedAt", payload.generatedAt)
        val array = JSONArray()
        payload.items.forEach { item ->
            array.put(JSONObject().apply {
                put("id", item.id)
                put("title", item.title)
                put("source", item.source)
                put("sourceId", item.sourceId)
                put("context", item.context)
                put("url", item.url)
                put("publishedAt", item.publishedAt)
                put("detectedAt", item.detectedAt)
                put("section", item.section)
                put("tag", item.tag)
                put("type", item.type)
                put("importance", item.importance)
                put("isRumor", item.isRumor)
                put("isMedia", item.isMedia)
                put("contentGroup", item.contentGroup)
                put("mediaLinks", JSONArray().apply {
                    // Links written here come from FeedPresentation.mediaLinks(item), not directly
                    // from item.mediaLinks.
                    FeedPresentation.mediaLinks(item).forEach { link ->
                        put(JSONObject().apply {
                            put("kind", link.kind)
                            put("url", link.url)
                            put("label", link.label)
                        })
                    }
                })
            })
        }
        root.put("items", array)
        return root.toString()
    }

    /**
     * Keeps only object entries whose trimmed url is non-blank; kind and label stay untrimmed, and
     * a null array yields an empty list.
     */
    private fun parseLinks(array: JSONArray?): List<FeedMediaLink> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val url = item.optString("url").trim()
                if (url.isBlank()) continue
                add(FeedMediaLink(item.optString("kind"), url, item.optString("label")))
            }
        }
    }
}
