/*
 * Shows a dialog in which an administrator signs in to a Supabase-backed service and publishes a
 * manual news item. Every form field lives in remembered state, and the confirm button has three
 * modes: disabled while the backend is unconfigured, sign-in while there is no session, and
 * publish once logged in. Sign-in and publish run as coroutines on the composition scope, setting
 * busy and clearing the error before each call. The category, subcategory and rumour controls keep
 * one another consistent through their click handlers.
 */
package cat.penyafeed.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun AdminPreviewDialog(onDismiss: () -> Unit, onPublished: () -> Unit = onDismiss) {
    val context = LocalContext.current
    // Remembered so the backend is created once per composition of the dialog, and built from the
    // application context rather than the activity.
    val backend = remember { SupabaseBackend(context.applicationContext) }
    val scope = rememberCoroutineScope()
    // If a session already exists the dialog opens straight onto the publish form. The email field
    // is prefilled with the stored admin email.
    var loggedIn by remember { mutableStateOf(backend.hasSession()) }
    var email by remember { mutableStateOf(backend.adminEmail()) }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var url by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    var source by remember { mutableStateOf("") }
    var contextText by remember { mutableStateOf("") }
    var tag by remember { mutableStateOf("") }
    var section by remember { mutableStateOf("Altres") }
    var importance by remember { mutableStateOf("Normal") }
    var isRumor by remember { mutableStateOf(false) }
    val categories = FeedPresentation.editorSections
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (!backend.configured) Button(onClick = {}, enabled = false) { Text("Publicar") }
            else if (!loggedIn) Button(onClick = { scope.launch { busy = true; error = null; backend.signIn(email.trim(), password).onSuccess { loggedIn = true; password = "" }.onFailure { error = it.message }; busy = false } }, enabled = !busy && email.isNotBlank() && password.isNotBlank()) { Text(if (busy) "Entrant…" else "Entrar") }
            else Button(onClick = { scope.launch { busy = true; error = null; backend.publish(ManualNewsDraft(url, title, source, contextText, section, tag, null, importance, isRumor, section == "Media")).onSuccess { onPublished() }.onFailure { error = it.message }; busy = false } }, enabled = !busy && title.isNotBlank() && (url.isBlank() || url.startsWith("http://") || url.startsWith("https://"))) { Text(if (busy) "Publicant…" else "Publicar") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Tancar") } },
        title = { Text("Mode administrador") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                // With no configured backend the body is only this notice, and the confirm button
                // stays disabled.
                if (!backend.configured) Text("El mode administrador ja està preparat, però falta connectar el servidor Supabase. Fins llavors no permet publicar.")
                else if (!loggedIn) {
                    Text("Identifica't com a administrador de Sempre Penya.")
                    OutlinedTextField(email, { email = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Correu electrònic") }, singleLine = true)
                    OutlinedTextField(password, { password = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Contrasenya") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                    // Holds the failure message from signIn. It is cleared at the start of each
                    // attempt, and a successful sign-in also empties the password field.
                    error?.let { Text(it) }
                } else {
                    // Signing out returns to the login form and clears the password. The draft
                    // fields keep their values for the next login.
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) { Text("Administrador: ${backend.adminEmail()}", fontWeight = FontWeight.Bold); TextButton(onClick = { backend.signOut(); loggedIn = false; password = "" }) { Text("Sortir") } }
                    OutlinedTextField(url, { url = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Enllaç") }, placeholder = { Text("https://") }, singleLine = true)
                    OutlinedTextField(title, { title = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Títol") }, singleLine = true)
                    OutlinedTextField(source, { source = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Font") }, singleLine = true)
                    OutlinedTextField(contextText, { contextText = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Context") }, maxLines = 3)
                    Text("Categoria", fontWeight = FontWeight.Bold)
                    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        // Choosing a category clears the tag when it is not among the new
                        // category's subcategories. For example, moving from "Mercat" with tag
                        // "Rumor" to a category without "Rumor" empties the tag. The labels only
                        // rename "Media" and "General" on screen, while section stores the raw
                        // value.
                        categories.forEach { value -> val select = { section = value; if (tag !in FeedPresentation.subcategories(value)) tag = "" }; val label = when (value) { "Media" -> "Mèdia"; "General" -> "Altres"; else -> value }; if (section == value) Button(select) { Text(label) } else OutlinedButton(select) { Text(label) } }
                    }
                    // The subcategory row is hidden entirely when the chosen section has none.
                    val subcategories = FeedPresentation.subcategories(section)
                    if (subcategories.isNotEmpty()) {
                        Text("Subcategoria", fontWeight = FontWeight.Bold)
                        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            // In "Mercat", picking a subcategory also drives the rumour flag:
                            // "Rumor" sets it and any other tag unsets it. In other sections the
                            // flag is left unchanged. Clicking the already selected tag keeps it
                            // selected.
                            subcategories.forEach { value -> val toggle = { tag = value; if (section == "Mercat") isRumor = value == "Rumor" }; if (tag == value) Button(toggle) { Text(value) } else OutlinedButton(toggle) { Text(value) } }
                        }
                    }
                    Text("Importància", fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        if (importance == "Normal") Button({ importance = "Normal" }) { Text("Normal") } else OutlinedButton({ importance = "Normal" }) { Text("Normal") }
                        if (importance == "Important") Button({ importance = "Important" }) { Text("Important") } else OutlinedButton({ importance = "Important" }) { Text("Important") }
                    }
                    // Describes how the chosen importance will be treated: "Important" may trigger
                    // a phone notification, while "Normal" does not.
                    Text(if (importance == "Important") "Important: entrarà al feed i podrà generar una notificació al mòbil." else "Normal: entrarà al feed sense avís.")
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // In "Mercat" the checkbox mirrors the tag: checking sets it to "Rumor",
                        // and unchecking clears it only if it was "Rumor". Outside "Mercat" only
                        // the flag changes.
                        Checkbox(isRumor, onCheckedChange = { isRumor = it; if (section == "Mercat") tag = if (it) "Rumor" else if (tag == "Rumor") "" else tag })
                        Text("És un rumor")
                    }
                    // Shows the message from a failed publish. The previous message is cleared
                    // when the next attempt starts.
                    error?.let { Text(it) }
                }
            }
        }
    )
}
