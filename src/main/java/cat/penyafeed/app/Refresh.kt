package cat.penyafeed.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Refreshes the feed in the scope. A success replaces the payload; a failure sets the message and
 * leaves the list as it was.
 */
fun refresh(
    scope: CoroutineScope,
    repository: FeedRepository,
    loading: MutableState<Boolean>,
    favoriteIds: MutableState<Set<String>>,
    payload: MutableState<FeedPayload>,
    message: MutableState<String?>
) {
    scope.launch {
        loading.value = true
        repository.refresh(favoriteIds.value)
            .onSuccess { payload.value = it }
            .onFailure { message.value = it.message ?: "No s'ha pogut actualitzar el feed." }
        loading.value = false
    }
}
