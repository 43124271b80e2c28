/*
 * Packages a feed refresh as a () -> Unit callback holding its scope, repository and state
 * holders; each invocation passes them unchanged to refresh, so every call targets the same state.
 */
package cat.penyafeed.app

import kotlinx.coroutines.CoroutineScope

class RefreshFeedActionB(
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
