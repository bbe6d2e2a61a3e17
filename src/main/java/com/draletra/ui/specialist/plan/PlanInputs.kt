/*
 * Stateless input pieces for the plan's booking form: duration chips, a start-time dropdown, a
 * suggestion chip and the submit button's label. Each piece receives its current value and reports
 * every change through a callback, so the caller owns all state, including whether the time menu
 * is open. TimeDropdownMenu is an extension on ExposedDropdownMenuBoxScope, so it can only be
 * called inside an ExposedDropdownMenuBox, which supplies menuAnchor and ExposedDropdownMenu.
 */
package com.draletra.ui.specialist.plan

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius
import java.time.LocalTime

/** Чіпи тривалості; обраний — [selected]. */
@Composable
internal fun DurationChips(options: List<Int>, selected: Int, onSelect: (Int) -> Unit) {
    // Each option gets one chip, marked selected when it equals selected. If selected is not among
    // the options, no chip is marked. A duplicated option gives two chips that are both marked.
    options.forEach { min ->
        FilterChip(selected = min == selected, onClick = { onSelect(min) }, label = { Text(durationLabel(min)) })
    }
}

/** Вибір часу початку зі списку [times]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.TimeDropdownMenu(
    time: LocalTime,
    onTimeChange: (LocalTime) -> Unit,
    open: Boolean,
    onOpenChange: (Boolean) -> Unit,
    times: List<LocalTime>,
) {
    // The field is read-only and its onValueChange does nothing, so it only displays the chosen
    // time. Marking it as the menu anchor ties the dropdown's position and expansion to taps on
    // it.
    OutlinedTextField(
        value = time.format(HHMM), onValueChange = {}, readOnly = true, singleLine = true,
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = open) },
        modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
    )
    // Tapping outside the menu only reports false through onOpenChange; the menu closes once the
    // caller passes open = false back in.
    ExposedDropdownMenu(expanded = open, onDismissRequest = { onOpenChange(false) }) {
        // Items appear in the order of times, and an empty list gives an empty menu. A pick
        // reports the time first and then closes the menu.
        times.forEach { t ->
            DropdownMenuItem(text = { Text(t.format(HHMM)) }, onClick = { onTimeChange(t); onOpenChange(false) })
        }
    }
}

/** Чіп підказки: назва і підпис під нею. */
@Composable
internal fun NameChip(title: String, subtitle: String, color: Color, onClick: () -> Unit) {
    // The background is the given colour at 12% alpha, the title uses the full colour and the
    // subtitle is always muted.
    Surface(onClick = onClick, shape = DraletraRadius.md, color = color.copy(alpha = 0.12f)) {
        Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
            Text(title, color = color, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = DraletraColors.muted, fontSize = 11.sp)
        }
    }
}

/**
 * While loading, an 18 dp spinner in the button-text colour replaces the "Записати" label. Nothing
 * here disables the button.
 */
@Composable
internal fun SubmitButtonLabel(loading: Boolean) {
    if (loading) CircularProgressIndicator(Modifier.size(18.dp), color = DraletraColors.textOnButton, strokeWidth = 2.dp)
    else Text("Записати")
}
