/*
 * Shows a booking in a dialog where the specialist can change its date, start time, duration,
 * purpose and extra form fields, then save, call or cancel. The edit values live as Compose state
 * here and are passed to BookingDetailCardContent along with change callbacks that write them
 * back. Custom field definitions are fetched through DraletraApi each time the booking id changes,
 * while their values start from the booking's extras. On save, the current edits go to the
 * caller's onSave, which reports back through onDone with an error message or null. A date picker
 * and an enlarged avatar view open as separate dialogs over the card.
 */
package com.draletra.ui.specialist.plan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.draletra.data.api.DraletraApi
import com.draletra.data.auth.AuthStorage
import com.draletra.data.model.Booking
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset

/**
 * Full booking card with inline editing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookingDetailDialog(
    booking: Booking,
    slotMinutes: Int,
    startOptions: List<LocalTime>,
    onDismiss: () -> Unit,
    onCall: () -> Unit,
    onCancel: () -> Unit,
    onSave: (date: String, time: String, durationMinutes: Int, alsoConfirm: Boolean, purpose: String, extras: Map<String, String>, onDone: (String?) -> Unit) -> Unit,
) {
    // Keyed by booking.id, so showing a different booking resets the edits to its stored values,
    // while an update with the same id keeps what the user typed.
    var editDate by remember(booking.id) { mutableStateOf(booking.date) }
    var showDatePicker by remember { mutableStateOf(false) }
    var editTime by remember(booking.id) { mutableStateOf(booking.time) }
    var editDuration by remember(booking.id) { mutableIntStateOf(booking.durationMinutes) }
    var editPurpose by remember(booking.id) { mutableStateOf(booking.purpose ?: "") }
    // Not keyed by booking, so a save in progress or an error message carries over if a different
    // booking is shown.
    var isSaving by remember { mutableStateOf(false) }
    var errorMsg by remember { mutableStateOf<String?>(null) }

    var timeMenuOpen by remember { mutableStateOf(false) }
    var enlargedAvatarUrl by remember(booking.id) { mutableStateOf<String?>(null) }

    val ctx = LocalContext.current
    val auth = remember { AuthStorage.get(ctx) }
    // Empty until the fetch below finishes, so the card first renders without custom fields.
    var customFields by remember { mutableStateOf(emptyList<FormFieldDef>()) }
    // A state map that the card edits in place; onSave sends a copy made with toMap, so later
    // edits do not change what was sent.
    val customValues = remember(booking.id) { mutableStateMapOf<String, String>().apply { putAll(booking.extras) } }
    LaunchedEffect(booking.id) {
        // Runs on first composition and again whenever booking.id changes, building a client from
        // the stored auth values.
        val api = DraletraApi(auth.baseUrl ?: "", auth.slug ?: "", auth.token)
        customFields = fetchCustomFormFields(api)
    }

    // The booking's own time is added so it stays selectable even when it is not a start option:
    // options 09:00 and 10:00 with a booking at 09:30 give 09:00, 09:30, 10:00, and duplicates
    // collapse.
    val times = remember(startOptions, booking.id) { (startOptions + booking.time).distinct().sorted() }
    // One to eight slots, e.g. a 30-minute slot gives 30, 60, up to 240 minutes.
    val durations = remember(slotMinutes) { (1..8).map { it * slotMinutes } }
    // Uses the saved start and duration, not the edits, and is recomputed only when the id or
    // duration changes, so it does not flip while the dialog stays open: a 10:00 start with 90
    // minutes counts as ended after 11:30 local time.
    val ended = remember(booking.id, booking.durationMinutes) {
        LocalDateTime.of(booking.date, booking.time).plusMinutes(booking.durationMinutes.toLong())
            .isBefore(LocalDateTime.now())
    }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            shape = DraletraRadius.lg,
            colors = CardDefaults.cardColors(containerColor = DraletraColors.surface),
        ) {
            BookingDetailCardContent(
                booking = booking,
                ended = ended,
                customFields = customFields,
                customValues = customValues,
                editPurpose = editPurpose,
                onEditPurposeChange = { editPurpose = it },
                editDate = editDate,
                onEditDateChange = { editDate = it },
                editTime = editTime,
                onEditTimeChange = { editTime = it },
                editDuration = editDuration,
                onEditDurationChange = { editDuration = it },
                times = times,
                timeMenuOpen = timeMenuOpen,
                onTimeMenuOpenChange = { timeMenuOpen = it },
                durations = durations,
                errorMessage = errorMsg,
                isSaving = isSaving,
                onOpenDatePicker = { showDatePicker = true },
                onEnlargeAvatar = { enlargedAvatarUrl = it },
                onDismiss = onDismiss,
                onCall = onCall,
                onCancel = onCancel,
                onSave = {
                    isSaving = true
                    errorMsg = null
                    // The date goes out as ISO text, e.g. 2024-05-03, and alsoConfirm is true only for
                    // an unconfirmed booking, so the same call saves or confirms.
                    onSave(editDate.toString(), editTime.format(HHMM), editDuration, !booking.confirmed, editPurpose.trim(), customValues.toMap()) { err ->
                        isSaving = false
                        // errorMsg is cleared before the call, so it is only set on failure.
                        if (err != null) errorMsg = err
                    }
                },
            )
        }
    }

    if (showDatePicker) {
        // Created only while the picker is shown, so each opening starts at the current editDate;
        // both directions use UTC midnight, so the chosen day comes back without a time-zone
        // shift.
        val dpState = rememberDatePickerState(
            initialSelectedDateMillis = editDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        )
        // Confirming with no date selected keeps editDate unchanged but still closes the picker.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    dpState.selectedDateMillis?.let { ms ->
                        editDate = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()
                    }
                    showDatePicker = false
                }) { Text("Обрати") }
            },
            dismissButton = { TextButton(onClick = { showDatePicker = false }) { Text("Скасувати") } },
        ) { DatePicker(state = dpState) }
    }

    enlargedAvatarUrl?.let { url ->
        Dialog(onDismissRequest = { enlargedAvatarUrl = null }) {
            // The stored url is a path appended to ClientStorage.BASE_URL; tapping the image or
            // dismissing the dialog clears enlargedAvatarUrl, which closes it.
            AsyncImage(
                model = "${com.draletra.data.auth.ClientStorage.BASE_URL}$url",
                contentDescription = "Фото клієнта",
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxWidth().clip(DraletraRadius.lg).clickable { enlargedAvatarUrl = null },
            )
        }
    }
}
