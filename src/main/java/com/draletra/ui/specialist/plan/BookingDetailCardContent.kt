/*
 * Renders the editable detail card for one booking: a header with avatar, name and phone, then
 * fields for purpose, custom fields, start time, duration and date, a rating section for ended
 * bookings, and call, cancel and save buttons. Nearly every value arrives as a parameter, and
 * edits leave through callbacks, so the caller holds the state and passes it back on the next
 * recomposition. Custom field values and the star rating are the exceptions: the first are written
 * into the caller's map, and the second is held locally and sent to the server through sendToApi.
 */
package com.draletra.ui.specialist.plan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draletra.data.api.DraletraApi
import com.draletra.data.auth.AuthStorage
import com.draletra.data.model.Booking
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content of the booking detail card shown by [BookingDetailDialog]. All editable state lives in
 * the caller, which gets every edit through the on*Change callbacks; onSave reads the edits there.
 */
    @OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
    @Composable
    internal fun BookingDetailCardContent(
        booking: Booking,
        ended: Boolean,
        customFields: List<FormFieldDef>,
        customValues: MutableMap<String, String>,
        editPurpose: String,
        onEditPurposeChange: (String) -> Unit,
        editDate: LocalDate,
        onEditDateChange: (LocalDate) -> Unit,
        editTime: LocalTime,
        onEditTimeChange: (LocalTime) -> Unit,
        editDuration: Int,
        onEditDurationChange: (Int) -> Unit,
        times: List<LocalTime>,
        timeMenuOpen: Boolean,
        onTimeMenuOpenChange: (Boolean) -> Unit,
        durations: List<Int>,
        errorMessage: String?,
        isSaving: Boolean,
        onOpenDatePicker: () -> Unit,
        onEnlargeAvatar: (String) -> Unit,
        onDismiss: () -> Unit,
        onCall: () -> Unit,
        onCancel: () -> Unit,
        onSave: () -> Unit,
    ) {
        Column(Modifier.padding(horizontal = 18.dp, vertical = 14.dp)) {

            // ── Compact Header: avatar + name + phone + close ──
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only a non-blank avatar URL makes the avatar clip to a circle and open the
                // enlarged view on tap; with a blank URL the avatar is drawn plain and taps do
                // nothing.
                val avatarMod = if (booking.appAvatarUrl.isNotBlank())
                    Modifier.clip(CircleShape).clickable { onEnlargeAvatar(booking.appAvatarUrl) }
                else Modifier
                Box(modifier = avatarMod) { BookingAvatar(booking, size = 44.dp) }
                Spacer(Modifier.width(10.dp))
                // The weight gives the name column the width left between the 44 dp avatar and the
                // close button, so a long name is cut to one line instead of pushing the button
                // off the card.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = booking.name.ifBlank { "—" },
                        color = DraletraColors.textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                    Text(
                        text = booking.phone,
                        color = DraletraColors.textSecondary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.size(30.dp),
                ) {
                    Icon(Icons.Default.Close, contentDescription = null,
                        tint = DraletraColors.textPrimary, modifier = Modifier.size(18.dp))
                }
            }
            // The pending badge shows only while the booking is unconfirmed; the same flag chooses
            // the save button's label further down.
            if (!booking.confirmed) {
                Spacer(Modifier.height(8.dp))
                Surface(shape = DraletraRadius.md, color = DraletraColors.yellowBg) {
                    Text(
                        text = "Чекає підтвердження",
                        color = DraletraColors.orange, fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    )
                }
            }

            // The purpose field below hands the caller at most 200 characters: pasting 250
            // characters keeps the first 200, so the caller's value never grows past that length.
            Spacer(Modifier.height(12.dp))

            // ── Purpose ──
            OutlinedTextField(
                value = editPurpose,
                onValueChange = { onEditPurposeChange(it.take(200)) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = androidx.compose.ui.text.TextStyle(fontSize = 15.sp),
                label = { Text("Мета візиту", fontSize = 13.sp, color = DraletraColors.textSecondary) },
                maxLines = 2,
            )

            // ── Custom form fields ──
            if (customFields.isNotEmpty()) {
                // Custom field edits are written into the caller's customValues map under the
                // field id rather than through a callback; with an empty field list the whole
                // block, spacer included, is skipped.
                Spacer(Modifier.height(8.dp))
                CustomFormFieldInputs(fields = customFields, values = customValues,
                    onValueChange = { id, v -> customValues[id] = v })
            }

            Spacer(Modifier.height(12.dp))

            // ── Time + date + duration ──
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text("Початок", color = DraletraColors.textSecondary, fontSize = 13.sp,
                    modifier = Modifier.width(72.dp))
                // The caller owns the menu's open state: the box reports taps through
                // onTimeMenuOpenChange and shows the list only once the caller passes timeMenuOpen
                // back as true. TimeDropdownMenu gets the same pair plus the candidate times.
                ExposedDropdownMenuBox(
                    expanded = timeMenuOpen,
                    onExpandedChange = onTimeMenuOpenChange,
                    modifier = Modifier.weight(1f),
                ) {
                    TimeDropdownMenu(editTime, onEditTimeChange, timeMenuOpen, onTimeMenuOpenChange, times)
                }
            }
            Spacer(Modifier.height(8.dp))
            Text("Тривалість", color = DraletraColors.textSecondary, fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // DurationChips receives the durations, the selected minutes and the change
                // callback. The FlowRow wraps chips onto new rows when they exceed the width, with
                // 6 dp gaps across and 4 dp between rows.
                DurationChips(durations, editDuration, onEditDurationChange)
            }
            Spacer(Modifier.height(6.dp))

            // Date (tap to change) + time range label
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .clip(DraletraRadius.md)
                    .clickable { onOpenDatePicker() }
                    .padding(horizontal = 2.dp, vertical = 4.dp),
            ) {
                // A tap anywhere in this row, on the date or on the change label, calls
                // onOpenDatePicker; the date shown is the edited date passed in, not the booking's
                // stored one.
                Text("📅 ${editDate.format(DATE_LONG)}",
                    color = DraletraColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(8.dp))
                Text("Змінити", color = DraletraColors.green, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            // The end time is the start plus editDuration minutes: 09:30 with 45 minutes gives an
            // end of 10:15. Because LocalTime wraps around midnight, 23:30 with 60 minutes gives
            // an end of 00:30.
            Text(
                "🕐 ${editTime.format(HHMM)} – ${editTime.plusMinutes(editDuration.toLong()).format(HHMM)}",
                color = DraletraColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            )

            // ── Stars for completed bookings ──
            if (ended) {
                val context = LocalContext.current
                // AuthStorage is looked up once and kept across recompositions; its fields are
                // read only when a rating request is built.
                val auth = remember { AuthStorage.get(context) }
                val scope = rememberCoroutineScope()
                // Keyed by booking.id, the local star count restarts from booking.clientStars when
                // a different booking is shown. For the same booking it keeps the latest tap,
                // whatever the stored value later becomes.
                var stars by remember(booking.id) { mutableStateOf(booking.clientStars) }
                Spacer(Modifier.height(12.dp))
                HorizontalDivider(color = DraletraColors.divider)
                Spacer(Modifier.height(10.dp))
                // Only bookings whose client is marked verified get the rating control; all others
                // see a note in its place.
                if (booking.clientVerified) {
                    Text("Оцініть зустріч", color = DraletraColors.textSecondary, fontSize = 13.sp)
                    Spacer(Modifier.height(4.dp))
                    // A rating of 0 clears the stars through clearBookingMeeting; any other value
                    // goes to rateBookingMeeting. The local value changes before the request runs and
                    // is not rolled back if the request fails.
                    RatingStars(
                        stars = stars,
                        onRate = { newStars ->
                            stars = newStars
                            if (newStars == 0) sendToApi(scope, auth) { api -> api.clearBookingMeeting(booking) }
                            else sendToApi(scope, auth) { api -> api.rateBookingMeeting(booking, newStars) }
                        },
                    )
                } else {
                    Text("Оцінювання доступне лише для клієнтів, підтверджених у Telegram",
                        color = DraletraColors.muted, fontSize = 12.sp)
                }
            }

            // ── Error ──
            errorMessage?.let {
                // The spacer and message appear only when errorMessage is non-null; an empty
                // string still adds the 8 dp spacing.
                Spacer(Modifier.height(8.dp))
                Text(text = it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            }

            // ── Action buttons (Call + Cancel) — above confirm ──
            Spacer(Modifier.height(14.dp))
            // Each button has weight 1, so the two split the row's width equally with 8 dp between
            // them.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                Button(
                    onClick = onCall,
                    modifier = Modifier.weight(1f).height(44.dp),
                    shape = DraletraRadius.xl,
                    colors = ButtonDefaults.buttonColors(containerColor = DraletraColors.green),
                ) {
                    Text("📞  Подзвонити", color = DraletraColors.textWhite,
                        fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                Button(
                    onClick = onCancel,
                    modifier = Modifier.weight(1f).height(44.dp),
                    shape = DraletraRadius.xl,
                    colors = ButtonDefaults.buttonColors(containerColor = DraletraColors.red),
                ) {
                    Text("✕  Скасувати", color = DraletraColors.textWhite,
                        fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
            // The bottom button reads as a confirm action for unconfirmed bookings and as save
            // changes otherwise, yet both labels call the same onSave.
            Spacer(Modifier.height(8.dp))

            // ── Confirm / Save ──
            val saveLabel = if (!booking.confirmed) "Підтвердити" else "Зберегти зміни"
            // The button is disabled while saving, so a second tap cannot send the request twice.
            // The same call saves or confirms (see BookingDetailDialog).
            Button(
                onClick = onSave,
                modifier = Modifier.fillMaxWidth().height(48.dp), enabled = !isSaving,
                shape = DraletraRadius.xl, colors = ButtonDefaults.buttonColors(containerColor = DraletraColors.green),
            ) {
                // While saving, a small spinner replaces the label inside the 48 dp button, so the
                // button keeps its size.
                if (isSaving) CircularProgressIndicator(Modifier.size(18.dp), color = DraletraColors.textWhite, strokeWidth = 2.dp)
                else Text(saveLabel, color = DraletraColors.textWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }

    // Runs the rating request in the background; failures are ignored.
    private fun sendToApi(scope: CoroutineScope, auth: AuthStorage, op: suspend (DraletraApi) -> Unit) {
        // The coroutine runs in the scope remembered by the card, so it is cancelled when the
        // rating section leaves composition. A new API client is built for every request from the
        // current stored values.
        scope.launch {
            try {
                // baseUrl and slug are asserted non-null. If either is null, the exception is
                // thrown inside the try and dropped like a failed request, so the rating is not
                // sent while the stars on screen still show it.
                op(DraletraApi(auth.baseUrl!!, auth.slug!!, auth.token))
            } catch (e: Exception) {
            }
        }
    }
