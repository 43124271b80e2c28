/*
 * Describes one news source: id, display name, detail, group id, limited flag and note.
 */
package cat.penyafeed.app

data class SourceDefinition(
    val id: String,
    val name: String,
    val detail: String,
    val group: String,
    val limited: Boolean = false,
    val note: String = ""
)
