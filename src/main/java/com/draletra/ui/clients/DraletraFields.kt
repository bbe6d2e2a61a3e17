package com.draletra.ui.clients

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/** Outlined text field in the app's shape; [leadingIcon] is a short text such as "▶". */
@Composable
fun DraletraTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    label: String? = null,
    leadingIcon: String? = null,
    placeholder: (@Composable () -> Unit)? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    enabled: Boolean = true,
    singleLine: Boolean = false,
    minLines: Int = 1,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        label = label?.let { { Text(it) } },
        placeholder = placeholder,
        leadingIcon = leadingIcon?.let { { Text(it, color = DraletraColors.muted) } },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = singleLine,
        minLines = minLines,
        shape = DraletraRadius.md,
    )
}

/** Read-only field that opens a menu of [options]; the chosen one goes to [onValueChange]. */
@Composable
fun DraletraSelect(label: String, options: List<String>, value: String, onValueChange: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = value, onValueChange = {}, readOnly = true,
            label = { Text(label) },
            trailingIcon = { Text("▾", color = DraletraColors.muted) },
            modifier = Modifier.fillMaxWidth(), shape = DraletraRadius.md,
        )
        // A read-only field still takes the tap itself, so a clear layer on top opens the menu.
        Box(Modifier.matchParentSize().clickable { open = true })
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { o -> DropdownMenuItem(text = { Text(o) }, onClick = { onValueChange(o); open = false }) }
        }
    }
}

/**
 * Date as "yyyy-MM-dd"; a tap opens the date picker. When [optional], a filled date can be
 * cleared with ✕.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DatePickerBox(value: String, onValueChange: (String) -> Unit, label: String, optional: Boolean = false) {
    var open by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            OutlinedTextField(
                value = value, onValueChange = {}, readOnly = true,
                label = { Text(label) },
                trailingIcon = { Text("📅") },
                modifier = Modifier.fillMaxWidth(), shape = DraletraRadius.md,
            )
            Box(Modifier.matchParentSize().clickable { open = true })
        }
        if (optional && value.isNotBlank()) {
            TextButton(onClick = { onValueChange("") }) { Text("✕", color = DraletraColors.muted) }
        }
    }
    if (open) {
        // The picker works in UTC milliseconds, so the day is converted at UTC midnight both ways.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = runCatching { LocalDate.parse(value) }.getOrNull()
                ?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli()
        )
        DatePickerDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { ms ->
                        onValueChange(Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate().toString())
                    }
                    open = false
                }) { Text("Обрати") }
            },
            dismissButton = { TextButton(onClick = { open = false }) { Text("Скасувати") } },
        ) { DatePicker(state = state) }
    }
}

/** Filled button in [color]; while [loading] it shows a spinner and takes no taps. */
@Composable
fun DraletraButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = DraletraColors.green,
    textColor: Color = DraletraColors.textOnButton,
    loading: Boolean = false,
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        enabled = enabled && !loading,
        shape = DraletraRadius.lg,
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = textColor),
    ) {
        if (loading) CircularProgressIndicator(Modifier.size(18.dp), color = textColor, strokeWidth = 2.dp)
        else Text(text, fontWeight = FontWeight.SemiBold)
    }
}

/** Невеликий індикатор завантаження в рядку форми. */
@Composable
fun DraletraInlineLoading(modifier: Modifier = Modifier) {
    CircularProgressIndicator(modifier.size(20.dp), color = DraletraColors.green, strokeWidth = 2.dp)
}
