/*
 * Signs in with the entered email and password while the busy flag is set. On success it marks the
 * user logged in and clears the password, and on failure it stores an error message.
 */
package cat.penyafeed.app

import androidx.compose.runtime.MutableState

private suspend fun adminPreviewSignIn(
    backend: SupabaseBackend,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    email: MutableState<String>,
    password: MutableState<String>,
    loggedIn: MutableState<Boolean>
) {
    busy.value = true; error.value = null
    backend.signIn(email.value, password.value).onSuccess { loggedIn.value = true; password.value = "" }
        .onFailure { error.value = it.message ?: "No s'ha pogut iniciar sessió" }
    busy.value = false
}
