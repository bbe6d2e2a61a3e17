/*
 * Shows the per-date overrides in settings and lets the user remove or add one, with each change
 * saved immediately. Every field is a Compose state holder passed in by the caller. Each edit
 * first rewrites overrides.value and then calls autoSave with the whole set of settings state.
 * Each row shows the override's date and either a closed label or its start–end range.
 */
package com.draletra.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draletra.data.api.DraletraApi
import com.draletra.ui.theme.DraletraColors
import kotlinx.coroutines.CoroutineScope

/**
 * The class keeps no state of its own, so its writes go into the caller's holders and reach
 * anything else reading them.
 */
class DayOverrideList(
    private val scope: CoroutineScope,
    private val api: DraletraApi,
    private val overrides: MutableState<List<DayOverride>>,
    private val saving: MutableState<Boolean>,
    private val saveError: MutableState<String>,
    private val schedule: MutableState<Map<String, DaySchedule>>,
    private val slotMinutes: MutableIntState,
    private val maxDays: MutableState<String>,
    private val saveMsg: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // This text is drawn alongside the loop below, not instead of it; for an empty list the
        // loop simply draws nothing.
        if (overrides.value.isEmpty()) {
            Text(
                text = "Поки немає спеціальних днів",
                color = DraletraColors.muted,
                fontSize = 13.sp
            )
        }
        for (ov in overrides.value) {
            // The date text slices the string by fixed positions, so it only reads correctly when
            // the date keeps the stored yyyy-MM-dd layout.
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Dates are stored as yyyy-MM-dd and shown as dd.MM.yyyy
                Text(
                    text = ov.date.takeLast(2) +
                            "." +
                            ov.date.drop(5).take(2) +
                            "." +
                            ov.date.take(4),
                    color = DraletraColors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text = if (ov.closed) "Закрито" else "${ov.start} – ${ov.end}",
                    modifier = Modifier.weight(1f),
                    color = if (ov.closed) DraletraColors.red else DraletraColors.green,
                    fontSize = 13.sp
                )
                // The lambda is remembered per override, scope and api. It reads overrides.value
                // when clicked, so it filters the current list. Matching is by date, so every
                // entry with that date is dropped.
                val onRemove = remember(ov, scope, api) {
                    {
                        overrides.value = overrides.value
                            .filter {
                                it.date != ov.date
                            }
                        // autoSave runs after the list is replaced, so it saves the list without
                        // the removed day.
                        autoSave(scope, saving, saveError, api, schedule, overrides, slotMinutes, maxDays, saveMsg)
                    }
                }
                IconButton(onClick = onRemove) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // An added override replaces any entry with the same date, so each date appears once.
        // Sorting the yyyy-MM-dd strings puts them in calendar order.
        val onAdd = remember(scope, api) {
            { ov: DayOverride ->
                overrides.value = (overrides.value.filter {
                    it.date != ov.date
                } + ov).sortedBy { it.date }
                autoSave(scope, saving, saveError, api, schedule, overrides, slotMinutes, maxDays, saveMsg)
            }
        }
        AddOverrideRow(onAdd)
    }
}
