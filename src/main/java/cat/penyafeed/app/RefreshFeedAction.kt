/*
 * Wraps a feed refresh as a no-argument function object so UI code can pass it as a callback; each
 * call forwards the captured scope, repository and state holders to refresh.
 */
package cat.penyafeed.app

import kotlinx.coroutines.CoroutineScope

class RefreshFeedAction(
    private val scope: CoroutineScope,
    private val repository: FeedRepository,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val favoriteIds: androidx.compose.runtime.MutableState<Set<String>>,
    private val payload: androidx.compose.runtime.MutableState<FeedPayload>,
    private val message: androidx.compose.runtime.MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        refresh(scope, repository, loading, favoriteIds, payload, message)
    }
}
