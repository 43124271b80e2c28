/*
 * Fetches news reviews and replaces the review map wholesale; a failed fetch leaves the current
 * map untouched.
 */
package cat.penyafeed.app

internal suspend fun loadNewsReviews(
    radarFeedbackRepository: RadarFeedbackRepository,
    newsReviews: androidx.compose.runtime.MutableState<Map<String, NewsReview>>
) {
    radarFeedbackRepository.fetchReviews().onSuccess { newsReviews.value = it }
}
