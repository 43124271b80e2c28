/*
 * An admin's verdict on one news item, with an optional reason and comment.
 */
package cat.penyafeed.app

data class NewsReview(
    val newsId: String,
    val verdict: String,
    val reason: String = "",
    val comment: String = ""
)
