/*
 * Shows the oldest unconfirmed booking as a banner card on the specialist plan.
 * PendingBannerSection turns the card's four actions into concrete work: switching the plan's
 * selected day and then calling the caller's handler, opening the dialer, or asking the view model
 * to confirm or cancel by booking id. PendingBannerCard keeps no state. It lays out the booking's
 * date and time, then its client and purpose, above a row of three buttons.
 */
package com.draletra.ui.specialist.plan

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draletra.data.model.Booking
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius

/**
 * The four lambdas passed below are positional and fill onOpen, onCall, onConfirm and onCancel in
 * that order. Reordering them would silently swap which button does what. The Context is used only
 * to start the dial intent.
 */
@Composable
internal fun PendingBannerSection(
  booking: Booking,
  uiState: SpecialistPlanUiState,
  viewModel: SpecialistPlanViewModel,
  context: Context,
  onClick: () -> Unit,
) {
    // ACTION_DIAL only pre-fills the dialer and places no call.
    PendingBannerCard(
      booking,
      {
        // Moves the plan to the booking's day before opening the detail. The call is skipped when
        // that day is already selected.
        if (booking.date != uiState.selectedDate) {
          viewModel.selectDate(booking.date)
        }
        // Called after the date switch, so the detail shows over the booking's own day.
        onClick()
      },
      { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${booking.phone}"))) },
      { viewModel.confirmBooking(booking.id) },
      { viewModel.cancelBooking(booking.id) },
    )
}

/** Банер найстарішого непідтвердженого запису: відкрити, подзвонити, підтвердити, скасувати. */
@Composable
internal fun PendingBannerCard(
  booking: Booking,
  onOpen: () -> Unit,
  onCall: () -> Unit,
  onConfirm: () -> Unit,
  onCancel: () -> Unit,
) {
    // The whole card is clickable and opens the booking. Taps on the buttons inside are consumed
    // by those buttons, so pressing Confirm does not also open the detail.
    Surface(
      onClick = onOpen,
      modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
      shape = DraletraRadius.lg,
      color = DraletraColors.yellowBg,
    ) {
      Column(Modifier.padding(12.dp)) {
        Text("⏳ Новий запис чекає підтвердження", color = DraletraColors.yellowText,
          fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // The date uses the long pattern and the start time uses HHMM; both formatters are defined
        // elsewhere in this package.
        Text("${booking.date.format(DATE_LONG)}, ${booking.time.format(HHMM)}",
          color = DraletraColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // A blank name falls back to the phone. The purpose is appended after " · " only when it
        // is non-null and not blank. For example, name "", phone "+380501110000" and purpose
        // "Манікюр" give "+380501110000 · Манікюр", while a purpose of "  " gives only the phone.
        Text(booking.name.ifBlank { booking.phone } +
          (booking.purpose?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""),
          color = DraletraColors.textPrimary, fontSize = 14.sp)
        // The call button keeps its content width, and Confirm and Reject split the remaining
        // width equally through weight 1f each.
        Row(
          Modifier.fillMaxWidth().padding(top = 8.dp),
          horizontalArrangement = Arrangement.spacedBy(6.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          OutlinedButton(onClick = onCall, shape = DraletraRadius.xl) { Text("📞") }
          Button(onClick = onConfirm, modifier = Modifier.weight(1f), shape = DraletraRadius.xl,
            colors = ButtonDefaults.buttonColors(containerColor = DraletraColors.green)) {
            Text("Підтвердити", fontSize = 13.sp)
          }
          OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f), shape = DraletraRadius.xl) {
            Text("Відхилити", color = DraletraColors.red, fontSize = 13.sp)
          }
        }
      }
    }
}
