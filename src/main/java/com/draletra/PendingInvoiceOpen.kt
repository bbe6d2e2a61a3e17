package com.draletra

/**
 * Booking whose invoice was opened from the finance tab; set before switching to the plan.
 */
object PendingInvoiceOpen {
    var bookingId: Long? = null
}
