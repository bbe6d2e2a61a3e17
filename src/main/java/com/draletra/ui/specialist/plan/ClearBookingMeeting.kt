/*
 * Clears a booking's meeting through the API, passing only its id.
 */
package com.draletra.ui.specialist.plan

import com.draletra.data.api.DraletraApi
import com.draletra.data.model.Booking

suspend fun DraletraApi.clearBookingMeeting(booking: Booking) {
    clearMeeting(booking.id)
}
