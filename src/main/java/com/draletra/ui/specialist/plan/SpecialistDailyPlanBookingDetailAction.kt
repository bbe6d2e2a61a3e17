package com.draletra.ui.specialist.plan

import androidx.compose.runtime.MutableState
import com.draletra.data.model.Booking

// Opens the detail view for the given booking.
internal class SpecialistDailyPlanBookingDetailAction(
  private val rb: Booking,
  private val bookingDetail: MutableState<Booking?>,
) : () -> Unit {
  /**
   * Writing the shared state opens the detail, because readers of bookingDetail recompose with rb.
   */
  override fun invoke() { bookingDetail.value = rb }
}
