/*
 * Draws the Compose pieces of a client's booking list: a notice for a booking the specialist
 * cancelled, a row per booking, the business avatar, a review dialog and a status badge.
 * BookingCard takes one MyBooking, hands the picture to BusinessAvatar and, for upcoming rows, the
 * status to StatusBadge. Each user action goes to the caller only through the lambdas passed in.
 * ReviewDialog is the only piece with its own state; it gives the chosen values back through
 * onSubmit and waits for that call to report the result.
 */
package com.draletra.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius

/** Картка про запис, скасований спеціалістом, з кнопками блокування та закриття. */
@Composable
fun CancellationCard(
    cancellation: Cancellation,
    onBlock: () -> Unit,
    onDismiss: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = DraletraRadius.lg,
        colors = CardDefaults.cardColors(containerColor = DraletraColors.red),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(
                "❌ Спеціаліст скасував запис",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                cancellation.businessName,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The purpose part, with its separator, is added only when it is not blank, so an
            // empty purpose leaves no trailing dot. How the time and duration are formatted is
            // left to timeRangeLabel.
            Text(
                "${cancellation.date} · ${timeRangeLabel(cancellation.time, cancellation.durationMinutes)}" +
                    (if (cancellation.purpose.isNotBlank()) " · ${cancellation.purpose}" else ""),
                color = Color.White,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(10.dp))
            // Both buttons have weight 1f, so they split the row width evenly whatever their label
            // lengths.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Button(
                    onClick = onBlock,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = DraletraColors.red),
                ) { Text("Заблокувати") }
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    border = androidx.compose.foundation.BorderStroke(1.dp, Color.White),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                ) { Text("Нагадати пізніше") }
            }
        }
    }
}

/** Картка запису; минулі записи приглушені й мають кнопки відгуку та повтору. */
@Composable
fun BookingCard(
    b: MyBooking,
    isPast: Boolean,
    onClick: () -> Unit,
    onReview: () -> Unit,
    onRepeat: (() -> Unit)? = null,
) {
    // Past bookings use the muted colour for both text lines, and a grey card background further
    // down, so they read as finished.
    val titleColor = if (isPast) DraletraColors.muted else DraletraColors.textPrimary
    val subColor = if (isPast) DraletraColors.muted else DraletraColors.textSecondary
    // The whole card is clickable, while the repeat and review buttons inside it handle their own
    // taps through separate callbacks.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = DraletraRadius.lg,
        colors = CardDefaults.cardColors(containerColor = if (isPast) Color(0xFFEFEFEF) else Color.White),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BusinessAvatar(b, size = 40.dp, dim = isPast)
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    b.businessName,
                    color = titleColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (b.date.isNotBlank()) {
                    // This assumes a year-month-day string with a four-digit year. takeLast(2)
                    // gives the day and drop(5).take(2) gives the month, so "YYYY-MM-DD" is shown
                    // as "DD.MM". The line is skipped when the date is blank.
                    Text(
                        "${b.date.takeLast(2)}.${b.date.drop(5).take(2)} · ${timeRangeShort(b.time, b.durationMinutes)}",
                        color = subColor,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                if (b.purpose.isNotBlank()) {
                    Text(
                        b.purpose,
                        color = DraletraColors.muted,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            // Past rows show actions in place of a status. The repeat button appears only when the
            // caller passes onRepeat, and the review button is always shown.
            if (isPast) {
                if (onRepeat != null) {
                    FilledTonalIconButton(
                        onClick = onRepeat,
                        modifier = Modifier.size(34.dp),
                        colors = IconButtonDefaults.filledTonalIconButtonColors(containerColor = DraletraColors.greenBg),
                    ) { Text("↻", color = DraletraColors.green) }
                    Spacer(Modifier.width(6.dp))
                }
                FilledTonalButton(
                    onClick = onReview,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                ) {
                    // A stored rating above zero means a review already exists, so the label
                    // changes to offer editing it.
                    Text(if (b.myStars > 0) "★ Відгук" else "Залишити відгук")
                }
            } else {
                // Because isPast is passed as false, the badge here can only read cancelled,
                // confirmed, or pending for any other status.
                StatusBadge(b.status, isPast = false)
            }
        }
    }
}

/** Аватар майстра: фото, емодзі або перша літера назви. */
@Composable
fun BusinessAvatar(b: MyBooking, size: Dp, dim: Boolean) {
    val shape = CircleShape
    // The branches are checked in order: a non-blank photo URL wins over an emoji, and the emoji
    // wins over the name's first letter.
    when {
        b.businessAvatarUrl.isNotBlank() -> {
            // The URL is a path joined to the storage base. trimEnd drops a trailing slash on the
            // base, so a path that starts with a slash joins with only one.
            val base = com.draletra.data.auth.ClientStorage.BASE_URL
            AsyncImage(
                model = base.trimEnd('/') + b.businessAvatarUrl,
                contentDescription = null,
                modifier = Modifier.size(size).clip(shape),
                contentScale = ContentScale.Crop,
            )
        }
        b.businessAvatarEmoji.isNotBlank() -> Box(
            modifier = Modifier
                .size(size)
                .clip(shape)
                .background(if (dim) Color(0xFFE0E0E0) else DraletraColors.greenBg),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph scales with the avatar. At size 40.dp the emoji is 20sp, and in the letter
            // branch 0.42 gives 16.8sp.
            Text(b.businessAvatarEmoji, fontSize = (size.value * 0.5f).sp)
        }
        else -> Box(
            modifier = Modifier
                .size(size)
                .clip(shape)
                .background(if (dim) Color(0xFFCCCCCC) else DraletraColors.green),
            contentAlignment = Alignment.Center,
        ) {
            // The name is trimmed before taking its first character, so leading spaces don't
            // produce an empty circle. A blank name shows "?".
            Text(
                b.businessName.trim().take(1).uppercase().ifBlank { "?" },
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = (size.value * 0.42f).sp,
            )
        }
    }
}

/**
 * Dialog that collects an attendance choice and a 1–5 star rating for one booking, then passes
 * them to onSubmit.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReviewDialog(
    booking: MyBooking,
    onDismiss: () -> Unit,
    onSubmit: (stars: Int, onTime: String, text: String, onErr: (String?) -> Unit) -> Unit,
) {
    // Keyed by booking.id, so the stars and attendance reset when the dialog opens for a different
    // booking. sending and error are not keyed and carry over. A stored rating of 0 leaves the send
    // button disabled until a star is tapped.
    var stars by remember(booking.id) { mutableIntStateOf(booking.myStars) }
    // The attendance choice always starts at "on_time". Unlike stars, it is not loaded from the
    // booking.
    var onTime by remember(booking.id) { mutableStateOf("on_time") }
    // sending disables the confirm button while a submit is in progress. error holds the last
    // failure message shown under the stars.
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Confirming sets sending and clears any old error before calling onSubmit. The caller must
    // call the supplied onErr, with null on success, or the button stays disabled and shows the
    // ellipsis. A non-null message is shown and the button is enabled again.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    sending = true; error = null
                    onSubmit(stars, onTime, "") { err -> sending = false; if (err != null) error = err }
                },
                enabled = !sending && stars in 1..5,
            ) { Text(if (sending) "…" else "Надіслати") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Скасувати") } },
        title = { Text("Відгук") },
        text = {
            Column {
                // Uses the same day.month slicing as BookingCard but without a blank check, so an
                // empty date gives a bare dot.
                Text(
                    "${booking.businessName} — ${booking.date.takeLast(2)}.${booking.date.drop(5).take(2)}, ${timeRangeLabel(booking.time, booking.durationMinutes)}",
                    color = DraletraColors.muted,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(10.dp))
                Text("Як усе пройшло?", color = DraletraColors.textPrimary, fontSize = 14.sp)
                Spacer(Modifier.height(4.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each pair is the key stored in onTime and sent to onSubmit, followed by the
                    // visible label. Only the chip whose key equals onTime is shown as selected.
                    listOf("on_time" to "Прийшов ✓", "early" to "Прийшов раніше 🌅", "late" to "Запізнився 🌙", "no_show" to "Не прийшов ✗", "unknown" to "Не вказано").forEach { (k, l) ->
                        FilterChip(selected = onTime == k, onClick = { onTime = k }, label = { Text(l) }, leadingIcon = null)
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text("Оцінка", color = DraletraColors.textPrimary, fontSize = 14.sp)
                // Tapping star s sets stars to s, and every position up to stars is drawn filled.
                // With stars = 3, three filled and two empty stars appear. Only values 1 to 5 can
                // be set here.
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    (1..5).forEach { s ->
                        Text(if (s <= stars) "⭐" else "☆", fontSize = 30.sp, modifier = Modifier.padding(end = 4.dp).clickable { stars = s })
                    }
                }
                Spacer(Modifier.height(4.dp))
                Text("Оцінку можна змінити будь-коли", color = DraletraColors.muted, fontSize = 11.sp)
                // The spacer and message are composed only while error is non-null, so no gap is
                // left when there is no error.
                error?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }
            }
        },
    )
}

@Composable
fun StatusBadge(status: String, isPast: Boolean) {
    // Order matters: "cancelled" is checked before isPast, so a cancelled past booking still reads
    // as cancelled. Any status other than cancelled or confirmed falls through to the pending
    // label.
    val (label, bg, fg) = when {
        status == "cancelled" -> Triple("Скасовано", DraletraColors.redBg, DraletraColors.red)
        isPast -> Triple("Минув", Color(0xFFEEEEEE), DraletraColors.muted)
        status == "confirmed" -> Triple("Підтверджено", DraletraColors.greenBg, DraletraColors.green)
        else -> Triple("Очікує", DraletraColors.yellowBg, DraletraColors.yellowText)
    }
    // The Triple is unpacked into label, background and text colour, and a rounded Surface with a
    // padded label draws the badge.
    Surface(shape = DraletraRadius.lg, color = bg) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = fg,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
