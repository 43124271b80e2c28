/*
 * One typed link attached to a feed entry, with an empty label by default.
 */
package cat.penyafeed.app

data class FeedMediaLink(val kind: String, val url: String, val label: String = "")
