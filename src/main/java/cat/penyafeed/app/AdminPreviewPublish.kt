/*
 * Publishes a manually entered news draft built from the form state, setting the busy flag for the
 * duration of the call. On success it runs the callback, and on failure it stores the error
 * message, or a Catalan fallback, in the error state.
 */
package cat.penyafeed.app

import androidx.compose.runtime.MutableState

private suspend fun adminPreviewPublish(
    backend: SupabaseBackend, busy: MutableState<Boolean>, error: MutableState<String?>,
    url: MutableState<String>, title: MutableState<String>, source: MutableState<String>, contextText: MutableState<String>, section: MutableState<String>, tag: MutableState<String>, importance: MutableState<String>, isRumor: MutableState<Boolean>,
    onPublished: () -> Unit
) {
    busy.value = true; error.value = null
    // The seventh draft field is passed as null, and the last flag is true only when the section
    // is exactly "Media".
    backend.publish(ManualNewsDraft(url.value, title.value, source.value, contextText.value, section.value, tag.value, null, importance.value, isRumor.value, section.value == "Media"))
        .onSuccess { onPublished() }.onFailure { error.value = it.message ?: "No s'ha pogut publicar" }
    busy.value = false
}
