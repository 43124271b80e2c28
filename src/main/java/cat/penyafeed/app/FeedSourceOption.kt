/*
 * Holds a feed source's key, display name and item count.
 */
package cat.penyafeed.app

data class FeedSourceOption(val key: String, val name: String, val count: Int)
