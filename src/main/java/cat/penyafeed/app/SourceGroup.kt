/*
 * Pairs a source group's id with the name it is shown under.
 */
package cat.penyafeed.app

data class SourceGroup(val id: String, val name: String)
