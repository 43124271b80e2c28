/*
 * Turns raw feed items into display data: section and subcategory labels, source filter options,
 * ordered action links and merged multimedia entries. Taxonomy lookups go to FeedTaxonomyConfig,
 * while subcategories are inferred by matching keyword fragments against the normalized tag, title
 * and type. mediaLinks builds the sorted link list that primaryActionUrl, groupingKey and
 * mergeMultimedia all depend on. Text comparisons go through normalize, so case, accents and
 * punctuation are ignored. The object keeps no state between calls.
 */
package cat.penyafeed.app

import java.text.Normalizer

object FeedPresentation {
    val filterSections: List<String>
        get() = FeedTaxonomyConfig.filterSections

    val editorSections: List<String>
        get() = FeedTaxonomyConfig.editorSections

    fun displaySection(section: String): String = FeedTaxonomyConfig.displaySection(section)

    fun subcategories(section: String): List<String> = FeedTaxonomyConfig.subcategories(section)

    fun sectionColor(section: String): String = FeedTaxonomyConfig.color(section)

    fun canonicalSubcategory(section: String, value: String): String {
        val clean = value.trim()
        if (clean.isBlank()) return ""
        // Matches ignoring case, accents and punctuation, and returns the configured spelling: "
        // audio " finds "Àudio" if that is listed. It returns "" when the value is blank or
        // nothing matches.
        return subcategories(section).firstOrNull { normalize(it) == normalize(clean) }.orEmpty()
    }

    fun standardSubcategory(item: FeedItem): String {
        // A tag that is already a known subcategory wins over keyword inference.
        canonicalSubcategory(item.section, item.tag).takeIf { it.isNotBlank() }?.let { return it }
        // Matching is by substring on normalized text, so "fitxa" also hits "fitxatge". Within
        // each section the first matching branch wins.
        val text = normalize(listOf(item.tag, item.title, item.type).joinToString(" "))
        return when (item.section) {
            "Mercat" -> when {
                // Rumor is tested first, so a rumoured signing is labelled "Rumor", not
                // "Fitxatge".
                item.isRumor || text.hasAny("rumor") -> "Rumor"
                text.hasAny("no segueix", "no continu", "comiat", "adeu", "deixa el club", "baixa") -> "No segueix"
                text.hasAny("fitxatge", "fitxa", "reforc", "incorporacio", "arriba") -> "Fitxatge"
                else -> ""
            }
            "Media" -> when {
                // Interviews are checked before audio, so a podcast interview becomes
                // "Entrevista".
                text.hasAny("entrevista", "interview") -> "Entrevista"
                normalize(item.type) in setOf("podcast", "audio") || text.hasAny("podcast", "audio", "ivoox") -> "Àudio"
                // A bare "resum" counts only alongside "partit" or "joventut".
                text.hasAny("resum del partit", "resum partit") || (text.hasAny("resum") && text.hasAny("partit", "joventut")) -> "Resum del partit"
                text.hasAny("highlights", "highlight", "top 5", "top5", "millors jugades") -> "Highlights general"
                text.hasAny("post partit", "postpartit", "roda de premsa", "despres del partit") -> "Post-partit"
                // Generic video is the last Media case, so the more specific labels take
                // precedence.
                normalize(item.type) == "video" || text.hasAny("video", "youtube") -> "Vídeo"
                else -> ""
            }
            "Partits" -> when {
                text.hasAny("estadistic", "stats", "boxscore", "box score") -> "Estadístiques"
                text.hasAny("post partit", "postpartit", "roda de premsa", "despres del partit") -> "Post-partit"
                text.hasAny("previa", "pre partit", "prepartit") -> "Prèvia"
                text.hasAny("cronica", "resultat") || normalize(item.type) == "resultat" -> "Crònica"
                else -> ""
            }
            else -> ""
        }
    }

    fun taxonomyLabel(item: FeedItem): String {
        val section = displaySection(item.section)
        val sub = standardSubcategory(item)
        // With no subcategory the label is just the display section; otherwise it is joined, for
        // example "section - Fitxatge".
        return if (sub.isBlank()) section else "$section - $sub"
    }

    fun sourceKey(item: FeedItem): String {
        val sourceId = item.sourceId.trim()
        // Blank or "manual" ids fall back to the normalized source name, so "El Periòdic!" keys as
        // "name:el periodic".
        return if (sourceId.isNotBlank() && sourceId != "manual") sourceId else "name:${normalize(item.source)}"
    }

    fun sourceOptions(items: List<FeedItem>): List<FeedSourceOption> {
        return items.groupBy { sourceKey(it) }.map { (id, group) ->
            val name = group.asSequence().mapNotNull { SourceCatalog.byId(it.sourceId)?.name }.firstOrNull()
                ?: group.first().source.ifBlank { "Font desconeguda" }
            FeedSourceOption(key = id, name = name, count = group.size)
        }.sortedWith(compareByDescending<FeedSourceOption> { it.count }.thenBy { it.name.lowercase() })
    }

    fun mediaLinks(item: FeedItem): List<FeedMediaLink> {
        val output = mutableListOf<FeedMediaLink>()
        item.mediaLinks.forEach { link ->
            val kind = normalizeKind(link.kind)
            val url = link.url.trim()
            if (kind != null && url.isNotBlank()) output += FeedMediaLink(kind, url, link.label.trim())
        }
        val primary = item.url.trim()
        // The item's own URL is added only when no listed link already points there, and its kind
        // is derived from the item type.
        if (primary.isNotBlank() && output.none { sameUrl(it.url, primary) }) {
            output += FeedMediaLink(fallbackKind(item), primary)
        }
        // distinctBy keeps the first link for each canonical URL. Sorting then puts read before
        // audio, video, x, instagram and anything else, with ties broken by URL.
        return output.distinctBy { canonicalUrl(it.url) }.sortedWith(compareBy<FeedMediaLink> { it.kind.kindOrder() }.thenBy { it.url })
    }

    fun primaryActionUrl(item: FeedItem): String {
        // Returns "" when the item has no usable link.
        return mediaLinks(item).firstOrNull()?.url.orEmpty()
    }

    fun actionLabel(link: FeedMediaLink): String {
        return when (link.kind) {
            "video" -> "▶ Veure vídeo →"
            "audio" -> "🎧 Escoltar →"
            "x" -> "𝕏 X →"
            "instagram" -> "Instagram →"
            else -> "Llegir →"
        }
    }

    fun mergeMultimedia(items: List<FeedItem>): List<FeedItem> {
        val grouped = linkedMapOf<String, FeedItem>()
        // Items are processed newest first, comparing detectedAt, or publishedAt when that is
        // blank, as plain strings.
        items.sortedByDescending { it.detectedAt.ifBlank { it.publishedAt } }.forEach { item ->
            val key = groupingKey(item)
            val links = mediaLinks(item)
            val candidate = item.copy(
                url = primaryActionUrl(item).ifBlank { item.url },
                mediaLinks = links,
            )
            val previous = grouped[key]
            if (previous == null) {
                grouped[key] = candidate
            } else {
                val merged = (mediaLinks(previous) + mediaLinks(candidate))
                    .distinctBy { canonicalUrl(it.url) }
                    .sortedWith(compareBy<FeedMediaLink> { it.kind.kindOrder() }.thenBy { it.url })
                grouped[key] = previous.copy(
                    url = merged.firstOrNull()?.url.orEmpty().ifBlank { previous.url },
                    mediaLinks = merged,
                    context = if (previous.context.length >= candidate.context.length) previous.context else candidate.context,
                    isRumor = previous.isRumor || candidate.isRumor,
                    isMedia = previous.isMedia || candidate.isMedia,
                    contentGroup = previous.contentGroup.ifBlank { candidate.contentGroup },
                    importance = if (previous.importance == "Important" || candidate.importance == "Important") "Important" else previous.importance,
                )
            }
        }
        return grouped.values.sortedByDescending { it.detectedAt.ifBlank { it.publishedAt } }
    }

    // Items are grouped by explicit content group, then by day and title, then by primary URL, then by id.
    private fun groupingKey(item: FeedItem): String {
        val contentGroup = normalize(item.contentGroup)
        if (contentGroup.isNotBlank()) return "group:$contentGroup"
        val title = normalize(item.title)
        // Takes the first ten characters, such as a yyyy-MM-dd prefix, and falls back to
        // detectedAt.
        val day = item.publishedAt.take(10).ifBlank { item.detectedAt.take(10) }
        // Titles shorter than 18 normalized characters, or a missing day, fall through to URL
        // grouping.
        if (title.length >= 18 && day.length == 10) return "title:$day:$title"
        val url = primaryActionUrl(item)
        if (url.isNotBlank()) return "url:${canonicalUrl(url)}"
        return "id:${item.id}"
    }

    private fun fallbackKind(item: FeedItem): String {
        return when (normalize(item.type)) {
            "video" -> "video"
            "audio", "podcast" -> "audio"
            else -> "read"
        }
    }

    private fun normalizeKind(value: String): String? {
        return when (normalize(value)) {
            "llegir", "read", "web", "article" -> "read"
            "video", "youtube" -> "video"
            "x", "twitter", "tweet" -> "x"
            "audio", "escoltar", "podcast" -> "audio"
            "instagram", "ig" -> "instagram"
            else -> null
        }
    }

    /**
     * Lower values sort first, and unknown kinds go last with 9.
     */
    private fun String.kindOrder(): Int = when (this) {
        "read" -> 0
        "audio" -> 1
        "video" -> 2
        "x" -> 3
        "instagram" -> 4
        else -> 9
    }

    private fun sameUrl(a: String, b: String): Boolean = canonicalUrl(a) == canonicalUrl(b)

    private fun canonicalUrl(value: String): String = value.trim().trimEnd('/').lowercase()

    /**
     * Each needle is normalized on every call, so callers may pass accented text.
     */
    private fun String.hasAny(vararg needles: String): Boolean {
        return needles.any { contains(normalize(it)) }
    }

    private fun normalize(value: String): String {
        // NFD splits accented letters into base letter plus mark, and the marks are then removed.
        // Remaining runs outside a-z and 0-9 become single spaces: "Àudio / Vídeo!" becomes "audio
        // video".
        return Normalizer.normalize(value.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()
            .replace(Regex("\\s+"), " ")
    }
}
