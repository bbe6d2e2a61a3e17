/*
 * Shows one client booking as a dialog: a business header with a dial button, the date, time,
 * purpose and status, arrival actions for upcoming active bookings, and reminder settings.
 * Reminder edits are held in local state and pushed through onSave by a debounced effect that
 * reacts to every change. The caller answers each save with an error text or null, and that answer
 * becomes the note at the bottom. Arrival choices go straight out through onEta. Cancelling opens
 * a second confirmation dialog that must be accepted before onCancelBooking runs. The
 * initialAction parameter can open the late picker or that confirmation as soon as the dialog
 * appears.
 */
package com.draletra.ui.client

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius

/**
 * onSave receives the reminder time ("" when the day-before reminder is off), the hours-before
 * value and a callback that must be called with an error message or null. onEta receives "on_time"
 * with 0 or "late" with the chosen minutes. initialAction reacts only to "late" and "cancel".
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BookingDetailDialog(
    booking: MyBooking,
    initialAction: String = "",
    onDismiss: () -> Unit,
    onSave: (String, Int, (String?) -> Unit) -> Unit,
    onEta: (String, Int) -> Unit = { _, _ -> },
    onCancelBooking: () -> Unit = {},
) {
        // Reminder settings: turning the day-before reminder off saves an empty time.
        // Any change auto-saves (debounced).
        val reminderTime = remember(booking.id) { mutableStateOf(if (booking.reminderDayTime.isBlank()) "12:00" else booking.reminderDayTime) }
        // Enabled state comes from whether a stored time exists. A blank stored time therefore
        // shows the switch off, and the time field starts at "12:00" if the user turns it on.
        val reminderEnabled = remember(booking.id) { mutableStateOf(booking.reminderDayTime.isNotBlank()) }
        val reminderHours = remember(booking.id) { mutableIntStateOf(booking.reminderHoursBefore) }
        // Holds the last save result: null shows nothing, text containing "✓" is success, and
        // anything else is an error message from onSave.
        val snack = remember { mutableStateOf<String?>(null) }
        // True until the save effect has run once for this booking.
        val skipFirst = remember(booking.id) { mutableStateOf(true) }
        // Debounced auto-save of the reminder settings; the initial composition is skipped.
        LaunchedEffect(reminderTime.value, reminderEnabled.value, reminderHours.intValue) {
            // The first run happens on composition with the values loaded from the booking, so
            // skipping it avoids saving settings the user has not touched.
            if (skipFirst.value) { skipFirst.value = false; return@LaunchedEffect }
            // While the reminder is enabled, only a full five-character time such as "09:30" is
            // saved. A partial entry like "9:3" waits for more input.
            if (reminderEnabled.value && reminderTime.value.length != 5) return@LaunchedEffect
            // Any change to a key restarts this effect and cancels the pending delay. Only the
            // last change in a 500 ms burst reaches onSave.
            kotlinx.coroutines.delay(500)
            // Turning the switch off sends "" as the time but still sends the chosen hours-before
            // value.
            onSave(if (reminderEnabled.value) reminderTime.value else "", reminderHours.intValue) { err ->
                snack.value = err ?: "Збережено ✓"
            }
        }
        // Auto-dismiss the "Збережено ✓" note (errors stay until next change).
        LaunchedEffect(snack.value) {
            // Success notes contain "✓" and are cleared after 1.6 s. Error notes have no "✓" and
            // stay on screen.
            if (snack.value?.contains("✓") == true) { kotlinx.coroutines.delay(1600); snack.value = null }
        }
        // Arriving-ETA is only meaningful for upcoming, active bookings.
        val isFuture = if (booking.status == "cancelled") false else try {
            // Expects ISO date and time text, such as "yyyy-MM-dd" and "HH:mm". A blank or
            // unparsable value throws, gives false, and hides the arrival section. The check is
            // recomputed against the current time on every recomposition.
            java.time.LocalDateTime.of(java.time.LocalDate.parse(booking.date), java.time.LocalTime.parse(booking.time))
                .isAfter(java.time.LocalDateTime.now())
        } catch (_: Exception) { false }
        // Starts from the status already stored on the booking, so an earlier choice is
        // highlighted when the dialog reopens.
        val eta = remember(booking.id) { mutableStateOf(booking.clientEta) }
        // Minutes shown on the late button and in the confirmation line once eta is "late".
        val lateMin = remember(booking.id) { mutableIntStateOf(booking.clientEtaMinutes) }
        // Controls whether the row of minute choices is visible under the action buttons.
        val lateOpen = remember(booking.id) { mutableStateOf(false) }
        // Cancel needs confirmation before it is applied.
        val confirmCancel = remember { mutableStateOf(false) }
        // Open with the requested action pre-applied.
        LaunchedEffect(booking.id, initialAction) {
            // Keyed on the booking and the action, so the requested panel opens once per pair. Any
            // other value, including the default "", opens nothing.
            when (initialAction) {
                "late" -> lateOpen.value = true
                "cancel" -> confirmCancel.value = true
            }
        }
        // Needed only to start the dialer activity from the call button.
        val ctx = androidx.compose.ui.platform.LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрити") } },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                BusinessAvatar(booking, 38.dp, false)
                Spacer(Modifier.width(10.dp))
                // The weight takes the remaining width, which keeps the call button at the end of
                // the row.
                Text(booking.businessName, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                if (booking.businessPhone.isNotBlank()) {
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call itself. The button is shown only when a phone number exists.
                    FilledIconButton(
                        onClick = { ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + booking.businessPhone))) },
                        modifier = Modifier.size(38.dp),
                        colors = IconButtonDefaults.filledIconButtonColors(containerColor = DraletraColors.green),
                    ) { Icon(Icons.Filled.Call, contentDescription = "Зателефонувати", tint = Color.White, modifier = Modifier.size(20.dp)) }
                }
            }
        },
        text = {
            Column {
                if (booking.date.isNotBlank()) {
                    // Rebuilds an ISO "yyyy-MM-dd" date as "dd.MM.yyyy": the last two characters
                    // are the day, characters six and seven the month, and the first four the
                    // year.
                    Text("📅 " + booking.date.takeLast(2) + "." + booking.date.drop(5).take(2) + "." + booking.date.take(4),
                        fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = DraletraColors.textPrimary)
                    // The time line is shown only together with the date, using the start time and
                    // the booking duration.
                    Text("🕐 " + timeRangeLabel(booking.time, booking.durationMinutes),
                        fontSize = 14.sp, color = DraletraColors.textSecondary)
                }
                if (booking.purpose.isNotBlank()) {
                    Text("📝 " + booking.purpose, fontSize = 14.sp, color = DraletraColors.textSecondary)
                }
                // Any status other than "confirmed" or "cancelled" is shown as awaiting
                // confirmation.
                val statusText = when (booking.status) {
                    "confirmed" -> "✅ Підтверджено"
                    "cancelled" -> "❌ Скасовано"
                    else -> "🕐 Очікує підтвердження"
                }
                Text(statusText, fontSize = 13.sp, color = DraletraColors.muted)
                // Arriving ETA — notifies the specialist.
                if (isFuture) {
                    androidx.compose.material3.HorizontalDivider(Modifier.padding(vertical = 10.dp))
                    // Prominent action row: on time · late · cancel.
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        // Marks the booking on time locally, closes the minute picker and reports
                        // 0 minutes.
                        Button(onClick = { eta.value = "on_time"; lateOpen.value = false; onEta("on_time", 0) },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (eta.value == "on_time") DraletraColors.green else DraletraColors.greenBg,
                                contentColor = if (eta.value == "on_time") Color.White else DraletraColors.green
                            ), shape = DraletraRadius.lg, contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp), modifier = Modifier.weight(1f)) {
                            Text("✅ Вчасно", fontSize = 12.sp, textAlign = TextAlign.Center, maxLines = 2)
                        }
                        // This button only toggles the minute picker. Nothing is reported until a
                        // minute value is chosen.
                        Button(onClick = { lateOpen.value = !lateOpen.value },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (eta.value == "late") DraletraColors.yellow else DraletraColors.yellowBg,
                                contentColor = if (eta.value == "late") Color.White else DraletraColors.yellowText
                            ), shape = DraletraRadius.lg, contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp), modifier = Modifier.weight(1f)) {
                            // Once a late value exists the label shows it. After choosing 15, it
                            // reads "🕐 +15 хв".
                            Text(if (eta.value == "late") "🕐 +${lateMin.intValue} хв" else "🕐 Запізнюсь", fontSize = 12.sp, textAlign = TextAlign.Center, maxLines = 2)
                        }
                        // Only opens the confirmation dialog; the booking is not cancelled here.
                        OutlinedButton(onClick = { confirmCancel.value = true },
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = DraletraColors.red),
                            shape = DraletraRadius.lg, contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp), modifier = Modifier.weight(0.7f)) {
                            Text("✖ Скас.", fontSize = 12.sp, textAlign = TextAlign.Center, maxLines = 2)
                        }
                    }
                    if (lateOpen.value) {
                        Spacer(Modifier.height(6.dp))
                        androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            for (m in listOf(5, 10, 15, 20, 30)) {
                                // Choosing, for example, 10 sets lateMin to 10 and eta to "late",
                                // closes the picker and calls onEta("late", 10).
                                OutlinedButton(onClick = { lateMin.intValue = m; eta.value = "late"; lateOpen.value = false; onEta("late", m) },
                                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)) {
                                    Text("+$m хв", fontSize = 12.sp)
                                }
                            }
                        }
                    }
                    // Reflects the local eta state, so it also appears for a status loaded from
                    // the booking, without a new tap.
                    if (eta.value == "on_time") {
                        Text("✅ Спеціаліст знає: ви будете вчасно", fontSize = 12.sp, color = DraletraColors.green, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
                    } else if (eta.value == "late") {
                        Text("🕐 Спеціаліст знає: запізнитесь на ${lateMin.intValue} хв", fontSize = 12.sp, color = DraletraColors.yellowText, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
                    }
                }
                // Reminder settings; the switch turns the day-before reminder on or off.
                androidx.compose.material3.HorizontalDivider(Modifier.padding(vertical = 10.dp))
                Text("Нагадування", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = DraletraColors.textPrimary)
                androidx.compose.foundation.layout.Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("За день, о", fontSize = 14.sp, color = DraletraColors.textPrimary, modifier = Modifier.weight(1f))
                    if (reminderEnabled.value) {
                        // Each edit updates reminderTime, which restarts the debounced save
                        // effect.
                        com.draletra.ui.settings.TimeField(reminderTime.value) { reminderTime.value = it }
                    } else {
                        Text("вимкнено", fontSize = 13.sp, color = DraletraColors.muted)
                    }
                    // Toggling restarts the save effect. Switching off hides the time field but
                    // keeps the last time in state, ready for switching back on.
                    Switch(checked = reminderEnabled.value, onCheckedChange = { reminderEnabled.value = it }, modifier = Modifier.padding(start = 6.dp))
                }
                Spacer(Modifier.height(6.dp))
                Text("Перед записом", fontSize = 14.sp, color = DraletraColors.textPrimary)
                Spacer(Modifier.height(4.dp))
                androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Keys are hours before the booking, with 0 meaning off. linkedMapOf keeps
                    // insertion order, so the chips appear in ascending order.
                    val labels = linkedMapOf(0 to "вимк.", 1 to "1 год.", 2 to "2 год.", 6 to "6 год.", 12 to "12 год.", 24 to "1 день",
                        48 to "2 дні", 72 to "3 дні", 108 to "4,5 дня", 168 to "7 днів", 336 to "14 днів", 504 to "3 тижні", 720 to "1 міс.")
                    for ((h, l) in labels) {
                        // Selecting a chip restarts the save effect. If the stored hours value is
                        // not one of these keys, no chip appears selected.
                        FilterChip(selected = reminderHours.intValue == h, onClick = { reminderHours.intValue = h }, label = { Text(l, fontSize = 11.sp) })
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text("Зміни зберігаються автоматично", fontSize = 11.sp, color = DraletraColors.muted)
                // The result note sits under the auto-save hint: green for success, the theme
                // error colour otherwise.
                snack.value?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(it, fontSize = 12.sp, color = if (it.contains("✓")) DraletraColors.green else MaterialTheme.colorScheme.error)
                }
            }
        },
    )
        // Cancel confirmation dialog.
        if (confirmCancel.value) {
            // Composed in addition to the booking dialog while confirmCancel is true. Accepting
            // closes only this confirmation before calling onCancelBooking.
            AlertDialog(
                onDismissRequest = { confirmCancel.value = false },
                title = { Text("Скасувати запис?") },
                // The fine warning applies only once the specialist has confirmed the time.
                text = { Text(if (booking.status == "confirmed") "Спеціаліст вже підтвердив цей час, тому при скасуванні на вас можуть накласти штраф." else "Спеціаліста буде повідомлено про скасування.") },
                confirmButton = {
                    TextButton(onClick = { confirmCancel.value = false; onCancelBooking() }) {
                        // The confirm action is styled red and bold as the destructive choice.
                        Text("Все одно скасувати", color = DraletraColors.red, fontWeight = FontWeight.Bold)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { confirmCancel.value = false }) {
                        // Declining only closes the confirmation and leaves the booking and its
                        // dialog as they were.
                        Text("Ні", color = DraletraColors.textSecondary, fontWeight = FontWeight.SemiBold)
                    }
                },
            )
        }
}
