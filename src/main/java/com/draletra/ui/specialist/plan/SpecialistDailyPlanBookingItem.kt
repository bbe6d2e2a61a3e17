package com.draletra.ui.specialist.plan

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.draletra.data.model.Booking

internal class SpecialistDailyPlanBookingItem(
  private val booking: Booking,
  private val state: State<SpecialistPlanUiState>,
  private val viewModel: SpecialistPlanViewModel,
  private val context: Context,
  private val bookingDetail: MutableState<Booking?>,
) : @Composable LazyItemScope.() -> Unit {

  @Composable
  override operator fun invoke(item: LazyItemScope) {
    // ACTION_DIAL only pre-fills the dialer and places no call.
    PendingBannerCard(
      booking,
      {
        // Moves the plan to the booking's day before opening the detail. The call is skipped when
        // that day is already selected.
        if (booking.date != state.value.selectedDate) {
          viewModel.selectDate(booking.date)
        }
        // Set after the date switch, so the detail shows over the booking's own day.
        bookingDetail.value = booking
      },
      { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${booking.phone}"))) },
      { viewModel.confirmBooking(booking.id) },
      { viewModel.cancelBooking(booking.id) },
    )
  }
}
