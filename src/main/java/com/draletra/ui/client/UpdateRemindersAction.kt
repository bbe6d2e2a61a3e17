/*
 * Saves reminder timing for one booking on the server, copies it into that booking's local fields,
 * and reports null to onDone on success.
 */
package com.draletra.ui.client

import androidx.compose.runtime.MutableState
import com.draletra.data.api.ClientApi

internal suspend fun updateRemindersAction(
    api: ClientApi,
    booking: MyBooking,
    dayBefore: String,
    amountBefore: Int,
    onDone: (String?) -> Unit,
    bookings: MutableState<List<MyBooking>>,
) {
    try {
        api.updateBookingReminders(booking.slug, booking.id, dayBefore, amountBefore)
        // refresh local copy of that booking so the UI reflects the new values
        bookings.value = bookings.value.map {
            if (it.slug == booking.slug && it.id == booking.id)
                it.copy(reminderDayTime = dayBefore, reminderHoursBefore = amountBefore) else it
        }
        onDone(null)
    } catch (e: Exception) {
        // A message-less exception gets a fixed fallback text, so onDone never receives null on
        // failure.
        onDone(e.message ?: "Помилка збереження")
    }
}
