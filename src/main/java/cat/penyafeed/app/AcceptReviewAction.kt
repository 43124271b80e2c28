/*
 * Sends an "accepted" review for one feed item and mirrors the result into Compose state: success
 * adds it to the local review map with a confirmation, and failure shows the error text.
 */
package cat.penyafeed.app

internal suspend fun acceptReviewAction(
    radarFeedbackRepository: RadarFeedbackRepository,
    item: FeedItem,
    newsReviews: androidx.compose.runtime.MutableState<Map<String, NewsReview>>,
    message: androidx.compose.runtime.MutableState<String?>,
    adminMode: androidx.compose.runtime.MutableState<Boolean>,
    showAdmin: androidx.compose.runtime.MutableState<Boolean>
) {
    radarFeedbackRepository.review(item, "accepted")
        .onSuccess {
            // Builds a new map so the state change is observed; any existing entry for the same id
            // is replaced.
            newsReviews.value = newsReviews.value + (item.id to NewsReview(item.id, "accepted"))
            message.value = "\uD83D\uDC4D Marcada com a not\u00edcia correcta."
        }
        .onFailure { error ->
            message.value = error.message ?: "No s'ha pogut desar la valoraci\u00f3."
            // Without a valid session, ask for admin login again
            adminMode.value = radarFeedbackRepository.hasSession()
            if (!adminMode.value) showAdmin.value = true
        }
}
