/*
 * Fetches news reviews into the review map state, replacing it entirely; on failure nothing
 * changes.
 */
package cat.penyafeed.app

private suspend fun loadNewsReviewsB(
    radarFeedbackRepository: RadarFeedbackRepository,
    newsReviews: androidx.compose.runtime.MutableState<Map<String, NewsReview>>
) {
    radarFeedbackRepository.fetchReviews().onSuccess { newsReviews.value = it }
}
