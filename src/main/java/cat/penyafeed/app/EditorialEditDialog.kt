/*
 * Shows a modal dialog where an editor adjusts a feed item's title, section, subcategory and
 * importance, adds an optional internal note, and hands the result to the caller through onSave.
 * Form fields live in local state remembered per item.id, so the same item keeps its edits across
 * recompositions and a different item reseeds every field. The caller handles saving: while busy
 * is true, every button is disabled and outside dismissal is ignored, and a non-null error is
 * shown under the form. Choosing a section decides which subcategory chips FeedPresentation
 * offers.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun EditorialEditDialog(
    item: FeedItem,
    busy: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onSave: (title: String, section: String, subcategory: String, importance: String, note: String) -> Unit
) {
    // Keyed on item.id, so these values survive recomposition but reset when the dialog is shown
    // for another item.
    var title by remember(item.id) { mutableStateOf(item.title) }
    // A blank stored section falls back to "Altres" so one option can start out selected.
    var section by remember(item.id) { mutableStateOf(item.section.ifBlank { "Altres" }) }
    var subcategory by remember(item.id) { mutableStateOf(FeedPresentation.standardSubcategory(item)) }
    var importance by remember(item.id) { mutableStateOf(item.importance.ifBlank { "Normal" }) }
    // The note always starts empty; it is never prefilled from the item.
    var note by remember(item.id) { mutableStateOf("") }
    val sections = FeedPresentation.editorSections
    val importanceOptions = listOf("Normal", "Important")
    // This is recomputed on every recomposition from the current section, so picking a section
    // swaps the subcategory row at once.
    val subcategoryOptions = FeedPresentation.subcategories(section)

    // Back presses and taps outside the dialog do nothing while busy, so the dialog cannot close
    // in the middle of a save.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("Afinar notícia") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The Save button stays disabled while this is blank, and both the title and the
                // note are trimmed before they reach onSave.
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Títol") },
                    maxLines = 4,
                    minLines = 2
                )

                Text("Categoria", fontWeight = FontWeight.Bold)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Only the button text is translated, with "Media" shown as "Mèdia" and
                    // "General" as "Altres". The raw value is what gets stored and saved.
                    sections.forEach { value ->
                        val label = when (value) {
                            "Media" -> "Mèdia"
                            "General" -> "Altres"
                            else -> value
                        }
                        // The selected option is drawn as a filled Button and the others as
                        // outlined ones. Both kinds set the state the same way.
                        if (section == value) {
                            // If the new section does not list the current subcategory, the
                            // subcategory is cleared to "". Unless a chip is picked afterwards,
                            // onSave then receives an empty subcategory.
                            Button(onClick = { section = value; if (!FeedPresentation.subcategories(value).contains(subcategory)) subcategory = ""; }, enabled = !busy) { Text(label) }
                        } else {
                            OutlinedButton(onClick = { section = value; if (!FeedPresentation.subcategories(value).contains(subcategory)) subcategory = ""; }, enabled = !busy) { Text(label) }
                        }
                    }
                }

                // When the section has no subcategories the row is hidden, and subcategory keeps
                // its current value, which may be empty after a section switch.
                if (subcategoryOptions.isNotEmpty()) {
                    Text("Subcategoria", fontWeight = FontWeight.Bold)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        subcategoryOptions.forEach { value ->
                            if (subcategory == value) {
                                Button(onClick = { subcategory = value }, enabled = !busy) { Text(value) }
                            } else {
                                OutlinedButton(onClick = { subcategory = value }, enabled = !busy) { Text(value) }
                            }
                        }
                    }
                }

                Text("Importància", fontWeight = FontWeight.Bold)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // If the item's stored importance is neither option, no chip shows as
                    // selected, and the value goes to onSave unchanged unless a chip is tapped.
                    importanceOptions.forEach { value ->
                        if (importance == value) {
                            Button(onClick = { importance = value }, enabled = !busy) { Text(value) }
                        } else {
                            OutlinedButton(onClick = { importance = value }, enabled = !busy) { Text(value) }
                        }
                    }
                }
                Text(
                    text = "Les notícies marcades com a Important poden activar les notificacions push segons la configuració de cada usuari.",
                    style = MaterialTheme.typography.bodySmall
                )

                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Comentari intern (opcional)") },
                    placeholder = { Text("Ex: massa general, baixa prioritat, això és esport social…") },
                    maxLines = 5,
                    minLines = 2
                )
                Text(
                    text = "El comentari no es mostra a la notícia: queda guardat com a feedback editorial per afinar els futurs radars.",
                    style = MaterialTheme.typography.bodySmall
                )
                // The error comes from the caller, so it stays visible until the caller passes
                // null.
                if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            Button(
                onClick = { onSave(title.trim(), section, subcategory, importance, note.trim()) },
                enabled = !busy && title.isNotBlank()
            ) { Text(if (busy) "Desant…" else "Desa") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text("Cancel·la") }
        }
    )
}
