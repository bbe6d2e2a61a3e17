/*
 * Pieces of the specialist's day plan: section headers, request items, empty-day texts, slot rows
 * and client cancellations. SlotRow is the central piece. For each TimeSlot it picks one of four
 * looks by checking, in order, for a booking, a blocked slot and a free future slot. Block and
 * unblock go straight to viewModel.toggleSlotBlock, while taps on a booking or a free slot go to
 * the caller's callbacks. Row heights scale with slotSpan, so a booking covering several slots is
 * drawn as tall as those slots together. The other composables only display what they receive and
 * report taps.
 */
package com.draletra.ui.specialist.plan

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draletra.data.model.Booking
import com.draletra.data.model.CancellationInfo
import com.draletra.data.model.TimeSlot
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius

/** Заголовок списку запитів дня. */
@Composable
internal fun RequestsHeader() {
    Text("Запити на бронювання", color = DraletraColors.textPrimary, fontSize = 15.sp,
        fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp))
}

/** Запит (непідтверджений запис без резерву слота); тап відкриває деталі. */
@Composable
internal fun RequestItem(booking: Booking, onClick: () -> Unit) {
    // The yellow background matches the one SlotRow uses for unconfirmed bookings.
    Surface(onClick = onClick, shape = DraletraRadius.md, color = DraletraColors.yellowBg,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp)) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            // The line shows the time and then the name, or the phone when the name is blank.
            Text("${booking.time.format(HHMM)} · ${booking.name.ifBlank { booking.phone }}",
                color = DraletraColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // The purpose line is drawn only for a non-null, non-blank purpose.
            booking.purpose?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = DraletraColors.textSecondary, fontSize = 13.sp)
            }
        }
    }
}

/** Розклад дня ще не завантажено (або не завантажився). */
@Composable
internal fun NoScheduleSection(uiState: SpecialistPlanUiState) {
    // Only isLoading separates the two texts. Once loading has ended without a schedule, the
    // unavailable text is shown.
    Text(if (uiState.isLoading) "Завантаження…" else "Розклад дня недоступний",
        color = DraletraColors.muted, fontSize = 14.sp, modifier = Modifier.padding(16.dp))
}

@Composable
internal fun NoSlotsSection() {
    // Shown for a day that has a schedule but no slots, which is presented as a day off.
    Text("На цей день немає слотів — вихідний", color = DraletraColors.muted, fontSize = 14.sp,
        modifier = Modifier.padding(16.dp))
}

/** Рядок слота: запис (на стільки слотів, скільки триває), вільний слот (тап — новий запис,
 *  🔒 — заблокувати) або заблокований (розблокувати). */
@Composable
internal fun SlotRow(
    slot: TimeSlot,
    viewModel: SpecialistPlanViewModel,
    uiState: SpecialistPlanUiState,
    onBookingClick: (Booking) -> Unit,
    onSlotClick: () -> Unit,
) {
    // Copied to a local val so the null check in the when below smart-casts it, including inside
    // the click lambda.
    val booking = slot.booking
    // The padding is applied inside heightIn, so a row of span n is at least 52·n dp tall and its
    // content area is 52·n − 6 dp. For example, span 3 gives a 156 dp row and a 150 dp content
    // area.
    Row(
        Modifier.fillMaxWidth().heightIn(min = (52 * slot.slotSpan).dp)
            .padding(horizontal = 12.dp, vertical = 3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The time label is muted for past slots, whichever branch below is drawn.
        Text(slot.time.format(HHMM), fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            color = if (slot.past) DraletraColors.muted else DraletraColors.textPrimary,
            modifier = Modifier.width(52.dp).padding(top = 10.dp))
        // Order matters. A booking is shown even if its slot is also blocked or past. A blocked
        // slot wins over an available one. A past free slot, and any other case, falls through to
        // "—".
        when {
            booking != null -> {
                // A match with uiState.highlightBookingId adds a 2 dp red border. Confirmed
                // bookings get a green background and unconfirmed ones a yellow background.
                val highlighted = booking.id == uiState.highlightBookingId
                Surface(
                    onClick = { onBookingClick(booking) },
                    shape = DraletraRadius.md,
                    color = if (booking.confirmed) DraletraColors.greenBg else DraletraColors.yellowBg,
                    border = if (highlighted) BorderStroke(2.dp, DraletraColors.red) else null,
                    modifier = Modifier.weight(1f).heightIn(min = (52 * slot.slotSpan - 6).dp),
                ) {
                    Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                        // The end time is the start plus durationMinutes. For example, 10:00 with
                        // 90 minutes gives "10:00 – 11:30". LocalTime wraps past midnight, so
                        // 23:30 plus 60 minutes shows as 00:30.
                        Text("${booking.time.format(HHMM)} – ${booking.time.plusMinutes(booking.durationMinutes.toLong()).format(HHMM)} · ${booking.name.ifBlank { booking.phone }}",
                            color = DraletraColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        booking.purpose?.takeIf { it.isNotBlank() }?.let {
                            Text(it, color = DraletraColors.textSecondary, fontSize = 13.sp)
                        }
                        // listOfNotNull drops each mark whose condition fails, and the rest are
                        // joined with " · ". For example, an unconfirmed booking with 3 stars
                        // reads "⏳ Чекає підтвердження · ★★★". When nothing applies, the line is
                        // omitted.
                        val marks = listOfNotNull(
                            "⏳ Чекає підтвердження".takeIf { !booking.confirmed },
                            "🕐 Запізнюється на ${booking.clientEtaMinutes} хв".takeIf { booking.clientEta == "late" },
                            "★".repeat(booking.clientStars).takeIf { booking.clientStars > 0 },
                            "✕ Не прийшов".takeIf { booking.clientMark == "no_show" },
                        )
                        if (marks.isNotEmpty()) Text(marks.joinToString(" · "), color = DraletraColors.textSecondary, fontSize = 12.sp)
                    }
                }
            }
            // A blocked slot offers only unblocking, which passes false for this slot's time.
            slot.inactive -> Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Text("🔒 Заблоковано", color = DraletraColors.muted, fontSize = 14.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = { viewModel.toggleSlotBlock(slot.time, false) }) { Text("Розблокувати") }
            }
            // A free future slot: tapping the card starts a new booking through onSlotClick, and 🔒
            // blocks the slot by passing true.
            slot.available && !slot.past -> Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Surface(onClick = onSlotClick, shape = DraletraRadius.md, color = DraletraColors.surface,
                    border = BorderStroke(1.dp, DraletraColors.divider), modifier = Modifier.weight(1f)) {
                    Text("Вільно · записати", color = DraletraColors.green, fontSize = 14.sp,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp))
                }
                TextButton(onClick = { viewModel.toggleSlotBlock(slot.time, true) }) { Text("🔒") }
            }
            else -> Text("—", color = DraletraColors.muted, fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp))
        }
    }
}

@Composable
internal fun CancellationsHeader() {
    Text("Скасування клієнтами", color = DraletraColors.textPrimary, fontSize = 15.sp,
        fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp))
}

/** Скасування клієнтом: прибрати зі списку або заблокувати клієнта. */
@Composable
internal fun CancellationItem(cancellation: CancellationInfo, onDismiss: () -> Unit, onBlock: () -> Unit) {
    // The item itself is not clickable; only its two buttons act.
    Surface(shape = DraletraRadius.md, color = DraletraColors.redBg,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp)) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
            // Here purpose is non-null and only blank values are skipped, unlike the nullable
            // Booking.purpose. The name falls back to the phone.
            Text("❌ ${cancellation.time.format(HHMM)} · ${cancellation.name.ifBlank { cancellation.phone }}" +
                (cancellation.purpose.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""),
                color = DraletraColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The phone takes the remaining width, which pushes both buttons to the right
                // edge.
                Text(cancellation.phone, color = DraletraColors.textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = onDismiss) { Text("Прибрати") }
                TextButton(onClick = onBlock) { Text("Заблокувати", color = DraletraColors.red) }
            }
        }
    }
}
