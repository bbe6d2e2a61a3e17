package com.draletra

import java.time.LocalDate

/**
 * Booking to open: the day it falls on and its id.
 */
data class PendingBookingOpen(val date: LocalDate, val bookingId: Long)
