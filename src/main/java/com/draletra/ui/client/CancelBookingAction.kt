/*
 * Cancels one booking on the server, then removes it from the shared list, clears the selection
 * and pending action, and shows a toast; any exception shows an error toast and leaves all state
 * unchanged.
 */
package com.draletra.ui.client

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.draletra.data.api.ClientApi

internal suspend fun cancelBookingAction(
    api: ClientApi,
    booking: MyBooking,
    context: Context,
    bookings: MutableState<List<MyBooking>>,
    selected: MutableState<MyBooking?>,
    pendingAction: MutableState<String>,
) {
    try {
        api.cancelBooking(booking.slug, booking.id)
        // drop the cancelled booking from local state
        bookings.value = bookings.value.filterNot { it.slug == booking.slug && it.id == booking.id }
        selected.value = null
        pendingAction.value = ""
        Toast.makeText(context, "Запис скасовано, спеціаліста повідомлено", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Не вдалося скасувати: ${e.message ?: ""}", Toast.LENGTH_SHORT).show()
    }
}
