/*
 * Rates a booking's meeting via the API, passing its id and rating.
 */
package com.draletra.ui.specialist.plan

import com.draletra.data.api.DraletraApi
import com.draletra.data.model.Booking

suspend fun DraletraApi.rateBookingMeeting(booking: Booking, rating: Int) {
    rateMeeting(booking.id, rating)
}
