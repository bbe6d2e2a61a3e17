/*
 * Submits a review for one booking. On success it patches that booking's stars locally, clears
 * reviewFor and calls onDone(null). On any exception it passes onDone the message.
 */
package com.draletra.ui.client

import androidx.compose.runtime.MutableState
import com.draletra.data.api.ClientApi

internal suspend fun submitClientReview(
    api: ClientApi, booking: MyBooking, stars: Int, onTime: String, comment: String,
    onDone: (String?) -> Unit, bookings: MutableState<List<MyBooking>>,
    reviewFor: MutableState<MyBooking?>
) {
    try {
        api.submitReview(booking.slug, booking.id, stars, onTime, comment)
        // Slug and id must both match, and no server reload follows.
        bookings.value = bookings.value.map { b ->
            if (b.slug == booking.slug && b.id == booking.id) b.copy(myStars = stars) else b
        }
        reviewFor.value = null
        onDone(null)
    } catch (e: Exception) {
        // A fixed fallback text is used when the exception has no message.
        onDone(e.message ?: "Помилка")
    }
}
