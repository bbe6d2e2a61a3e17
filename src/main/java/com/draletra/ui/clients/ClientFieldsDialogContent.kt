/*
 * Shows a dialog editor for a client's custom field definitions, with all of its state held in
 * MutableState objects supplied by the caller, so the caller owns that state and can reset it.
 * Existing fields are listed with delete buttons. A label box and text/date chips build a new
 * field. The save button passes the current list to onSave together with a callback, and that
 * callback writes the outcome back into the loading and error states.
 */
package com.draletra.ui.clients

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius

/**
 * Only changes the given state holders, so adding and removing fields just edits list in memory
 * until onSave is called.
 */
@Composable
private fun ColumnScope.ClientFieldsDialogContent(
    onSave: (List<ClientField>, (String) -> Unit) -> Unit,
    onDismiss: () -> Unit,
    list: MutableState<List<ClientField>>,
    newLabel: MutableState<String>,
    newType: MutableState<String>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    Column(
        Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A weight of 1f gives this title all the width the close button does not use, which
            // keeps that button against the right edge.
            Text(
                "Додаткові поля клієнта",
                Modifier.weight(1f),
                color = DraletraColors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) {
                Icon(
                    Icons.Outlined.Close,
                    "Закрити",
                    tint = DraletraColors.textPrimary,
                    modifier = Modifier.size(20.dp),
                )
            }
        }

        Text(
            "Наприклад: дата народження, улюблений спеціаліст…",
            color = DraletraColors.muted,
            fontSize = 12.sp,
        )

        Spacer(Modifier.height(10.dp))

        // A weight with fill set to false lets the field list grow only up to the height left in
        // the dialog and scroll past that. A short list keeps its natural height, so the input
        // controls stay right below it.
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
            if (list.value.isEmpty()) {
                Text(
                    "Поки немає додаткових полів",
                    color = DraletraColors.muted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
            }
            for (f in list.value) {
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            f.label,
                            color = DraletraColors.textPrimary,
                            fontSize = 15.sp,
                        )
                        Text(
                            if (f.fieldType == "date") "Дата" else "Текст",
                            color = DraletraColors.muted,
                            fontSize = 12.sp,
                        )
                    }
                    // Removal filters by id rather than by position, so every field with this id
                    // disappears in one tap.
                    IconButton(onClick = { list.value = list.value.filter { it.id != f.id } }) {
                        Icon(
                            Icons.Outlined.Close,
                            "Видалити",
                            tint = DraletraColors.textSecondary,
                            modifier = Modifier.size(20.dp),
                        )
                    }
                }
            }
        }

        HorizontalDivider(Modifier.padding(vertical = 8.dp), color = DraletraColors.divider)

        OutlinedTextField(
            value = newLabel.value,
            onValueChange = { newLabel.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Назва поля") },
            singleLine = true,
        )

        Spacer(Modifier.height(6.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            FilterChip(
                selected = newType.value == "text",
                onClick = { newType.value = "text" },
                label = { Text("Текст") },
            )
            FilterChip(
                selected = newType.value == "date",
                onClick = { newType.value = "date" },
                label = { Text("Дата") },
            )
            // This flexible spacer pushes the add button to the far end of the row, after the two
            // chips.
            Spacer(Modifier.weight(1f))
            // At most 10 custom fields can be added
            TextButton(
                onClick = {
                    val l = newLabel.value.trim()
                    if (l.isNotBlank() && list.value.size < 10) {
                        // The id comes from list.makeId applied to the trimmed label, and the type
                        // comes from the selected chip. Assigning a new concatenated list, instead
                        // of changing the old one, gives the state a new value so Compose
                        // recomposes.
                        list.value = list.value + ClientField(list.makeId(l), l, newType.value)
                        // After a successful add the label is cleared and the type goes back to
                        // text, ready for the next field. When the guard fails, no state changes.
                        newLabel.value = ""
                        newType.value = "text"
                    }
                },
                enabled = newLabel.value.isNotBlank() && list.value.size < 10,
            ) { Text("Додати") }
        }

        // The message shows only while error is non-null. Pressing save clears it first, and the
        // save callback can set it again.
        error.value?.let { msg ->
            Spacer(Modifier.height(8.dp))
            Text(msg, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }

        Spacer(Modifier.height(12.dp))

        // Save clears the old error and sets loading before calling onSave. The callback passed as
        // onSave's second argument is the only code here that turns loading off, and it stores the
        // message it receives as the error shown below.
        Button(
            onClick = {
                error.value = null
                loading.value = true
                onSave(list.value) { msg ->
                    loading.value = false
                    error.value = msg
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading.value,
            shape = DraletraRadius.xl,
            colors = ButtonDefaults.buttonColors(containerColor = DraletraColors.green),
        ) {
            // While loading is true the button is disabled, which blocks repeat saves, and a small
            // spinner takes the place of its label.
            if (loading.value) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
                Text("Зберегти")
            }
        }

    }
}
