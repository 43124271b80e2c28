/*
 * Saves an editor's changes to one feed item, with a busy flag set around the request: success
 * swaps the updated item into the feed, clears the editing item and confirms, while failure keeps
 * the editing state and sets an error.
 */
package cat.penyafeed.app

internal suspend fun saveEditorialChange(
    editorialRepository: EditorialNewsRepository,
    item: FeedItem,
    title: String,
    section: String,
    subcategory: String,
    importance: String,
    comment: String,
    editBusy: androidx.compose.runtime.MutableState<Boolean>,
    editError: androidx.compose.runtime.MutableState<String?>,
    payload: androidx.compose.runtime.MutableState<FeedPayload>,
    editingItem: androidx.compose.runtime.MutableState<FeedItem?>,
    message: androidx.compose.runtime.MutableState<String?>
) {
    editBusy.value = true
    // Clears any error from a previous attempt so a stale message isn't shown during this one.
    editError.value = null
    editorialRepository.update(item, title, section, subcategory, importance, comment)
        .onSuccess { updated ->
            // Replace the edited item in the feed, keeping the rest as is
            payload.value = payload.value.copy(
                items = payload.value.items
                    .map { current -> if (current.id == updated.id) updated else current }
            )
            editingItem.value = null
            message.value = "Canvis desats. El feedback editorial ha quedat registrat."
        }
        .onFailure { error -> editError.value = error.message ?: "No s'ha pogut desar el canvi." }
    // Reset after whichever of the success or failure handlers has run.
    editBusy.value = false
}
