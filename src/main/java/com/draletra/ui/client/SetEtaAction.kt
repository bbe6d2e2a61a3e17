/*
 * Sends the client's arrival status and delay minutes for one booking, mirrors both onto the
 * matching list entry and the selected booking, and confirms with a toast; any exception only
 * shows an error toast.
 */
package com.draletra.ui.client

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.draletra.data.api.ClientApi

internal suspend fun setEtaAction(
    api: ClientApi,
    booking: MyBooking,
    status: String,
    minutes: Int,
    context: Context,
    bookings: MutableState<List<MyBooking>>,
    selected: MutableState<MyBooking?>,
) {
    try {
        api.setEta(booking.slug, booking.id, status, minutes)
        // reflect status and minutes locally and on the open detail sheet
        bookings.value = bookings.value.map {
            if (it.slug == booking.slug && it.id == booking.id)
                it.copy(clientEta = status, clientEtaMinutes = minutes)
            else it
        }
        // Safe-call copy keeps the open sheet in step; with nothing selected it stays null.
        selected.value = selected.value?.copy(clientEta = status, clientEtaMinutes = minutes)
        // Only the exact status "on_time" picks the on-time text; any other value gives the late
        // text, e.g. minutes 15 shows "на 15 хв".
        val msg = if (status == "on_time") "Спеціаліста повідомлено: будете вчасно ✓"
        else "Спеціаліста повідомлено: запізнитесь на ${minutes} хв ✓"
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Не вдалося надіслати: ${e.message ?: ""}", Toast.LENGTH_SHORT).show()
    }
}
