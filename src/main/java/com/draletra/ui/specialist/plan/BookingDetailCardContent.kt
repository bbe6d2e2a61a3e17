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
 * Content of the booking detail card shown by [BookingDetailDialog].
 */
internal class BookingDetailCardContent(
    val booking: Booking,
    val purpose: MutableState<String>,
    val customValues: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>,
    val ended: Boolean,
    val onSave: (String, String, Int, Boolean, String, Map<String, String>, (String) -> Unit) -> Unit,
    val selectedDate: MutableState<LocalDate>,
    val selectedTime: MutableState<LocalTime>,
    val duration: MutableIntState,
    val enlargedAvatarUrl: MutableState<String>,
    val onDismiss: () -> Unit,
    val customFields: MutableState<List<FormFieldDef>>,
    val timeMenuOpen: MutableState<Boolean>,
    val times: List<LocalTime>,
    val durationOptions: List<Int>,
    val showDatePicker: MutableState<Boolean>,
    val error: MutableState<String?>,
    val onCall: () -> Unit,
    val onCancel: () -> Unit,
    val loading: MutableState<Boolean>,
) {

    /**
     * All editable state lives in holders passed in by the caller. Edits made here are therefore
     * read by the dialog and by onSave.
     */
    @OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(Modifier.padding(horizontal = 18.dp, vertical = 14.dp)) {

            // ── Compact Header: avatar + name + phone + close ──
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The avatar is clickable only when a URL exists. The circle clip keeps the ripple
                // inside the round avatar.
                val avatarMod = if (booking.appAvatarUrl.isNotBlank())
                    Modifier.clip(CircleShape).clickable { enlargedAvatarUrl.value = booking.appAvatarUrl }
                else Modifier
                Box(modifier = avatarMod) { BookingAvatar(booking, size = 44.dp) }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    // A blank name shows a dash so the header row keeps its height.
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
            // An unconfirmed booking shows this badge, and the main button turns into confirm.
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

            // The purpose field below cuts every edit to 200 characters, so longer pasted text is
            // truncated. onSave later receives it trimmed.
            Spacer(Modifier.height(12.dp))

            // ── Purpose ──
            OutlinedTextField(
                value = purpose.value,
                onValueChange = { purpose.value = it.take(200) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = androidx.compose.ui.text.TextStyle(fontSize = 15.sp),
                label = { Text("Мета візиту", fontSize = 13.sp, color = DraletraColors.textSecondary) },
                maxLines = 2,
            )

            // ── Custom form fields ──
            if (customFields.value.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                // Values are stored in customValues by field id. onSave gets a toMap copy, so
                // later edits do not change what was sent.
                CustomFormFieldInputs(fields = customFields.value, values = customValues,
                    onValueChange = { id, v -> customValues[id] = v })
            }

            Spacer(Modifier.height(12.dp))

            // ── Time + date + duration ──
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text("Початок", color = DraletraColors.textSecondary, fontSize = 13.sp,
                    modifier = Modifier.width(72.dp))
                // The open or closed state lives in timeMenuOpen, so picking a time can close the
                // menu from inside TimeDropdownMenu.
                ExposedDropdownMenuBox(
                    expanded = timeMenuOpen.value,
                    onExpandedChange = { timeMenuOpen.value = it },
                    modifier = Modifier.weight(1f),
                ) {
                    TimeDropdownMenu(selectedTime, timeMenuOpen, times)
                }
            }
            Spacer(Modifier.height(8.dp))
            Text("Тривалість", color = DraletraColors.textSecondary, fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                DurationOptions(durationOptions, duration)
            }
            Spacer(Modifier.height(6.dp))

            // Date (tap to change) + time range label
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .clip(DraletraRadius.md)
                    .clickable { showDatePicker.value = true }
                    .padding(horizontal = 2.dp, vertical = 4.dp),
            ) {
                Text("📅 ${selectedDate.value.format(DATE_LONG)}",
                    color = DraletraColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(8.dp))
                Text("Змінити", color = DraletraColors.green, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            // The end time is the start plus the duration in minutes. LocalTime wraps at midnight,
            // so 23:30 with 60 minutes shows 23:30 – 00:30.
            Text(
                "🕐 ${selectedTime.value.format(HHMM)} – ${selectedTime.value.plusMinutes(duration.intValue.toLong()).format(HHMM)}",
                color = DraletraColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            )

            // ── Stars for completed bookings ──
            if (ended) {
                val context = LocalContext.current
                // AuthStorage is looked up once and kept for as long as this branch stays
                // composed.
                val auth = remember { AuthStorage.get(context) }
                val scope = rememberCoroutineScope()
                // Keyed on booking.id, so the local star count starts again from clientStars when
                // another booking is shown.
                var stars by remember(booking.id) { mutableStateOf(booking.clientStars) }
                Spacer(Modifier.height(12.dp))
                HorizontalDivider(color = DraletraColors.divider)
                Spacer(Modifier.height(10.dp))
                // Ratings are offered only for verified clients. Everyone else sees an explanation
                // instead.
                if (booking.clientVerified) {
                    Text("Оцініть зустріч", color = DraletraColors.textSecondary, fontSize = 13.sp)
                    Spacer(Modifier.height(4.dp))
                    // A rating of 0 clears the stars through resetClientStars; any other value
                    // goes to setClientStars. The local value changes before the request runs and
                    // is not rolled back if the request fails.
                    RatingStars(
                        stars = stars,
                        onRate = { newStars ->
                            stars = newStars
                            if (newStars == 0) sendToApi(scope, auth) { api -> api.resetClientStars(booking.id) }
                            else sendToApi(scope, auth) { api -> api.setClientStars(booking.id, newStars) }
                        },
                    )
                } else {
                    Text("Оцінювання доступне лише для клієнтів, підтверджених у Telegram",
                        color = DraletraColors.muted, fontSize = 12.sp)
                }
            }

            // ── Error ──
            error.value?.let {
                // Shown only while error is non-null. The save failure callback fills it, and each
                // new save clears it.
                Spacer(Modifier.height(8.dp))
                Text(text = it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            }

            // ── Action buttons (Call + Cancel) — above confirm ──
            Spacer(Modifier.height(14.dp))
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
            Spacer(Modifier.height(8.dp))

            // ── Confirm / Save ──
            val saveLabel = if (!booking.confirmed) "Підтвердити" else "Зберегти зміни"
            // Clears the old error and sets loading before onSave, and the button is disabled
            // while loading, so a second tap cannot send the request twice. The date goes out as
            // ISO text, e.g. 2024-05-03, and the fourth argument is true only for an unconfirmed
            // booking, so the same call saves or confirms. The trailing lambda is the failure
            // path: it ends loading and shows the message. Nothing here clears loading on success.
            Button(
                onClick = {
                    error.value = null; loading.value = true
                    onSave(selectedDate.value.toString(), selectedTime.value.format(HHMM),
                        duration.intValue, !booking.confirmed, purpose.value.trim(),
                        customValues.toMap()
                    ) { errMsg -> loading.value = false; error.value = errMsg }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp), enabled = !loading.value,
                shape = DraletraRadius.xl, colors = ButtonDefaults.buttonColors(containerColor = DraletraColors.green),
            ) {
                if (loading.value) CircularProgressIndicator(Modifier.size(18.dp), color = DraletraColors.textWhite, strokeWidth = 2.dp)
                else Text(saveLabel, color = DraletraColors.textWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }

    // Runs the rating request in the background; failures are ignored.
    private fun sendToApi(scope: CoroutineScope, auth: AuthStorage, op: suspend (DraletraApi) -> Unit) {
        // Runs in the composition's coroutine scope, so it is cancelled when the card leaves the
        // screen. The catch also takes the exception from a null baseUrl or slug, so the request
        // is then just skipped.
        scope.launch {
            try {
                // Builds a new client from the stored credentials on every call.
                op(DraletraApi(auth.baseUrl!!, auth.slug!!, auth.token))
            } catch (e: Exception) {
            }
        }
    }
}
