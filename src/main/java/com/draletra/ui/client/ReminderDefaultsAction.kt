/*
 * Saves default reminder settings on the server, reloads bookings and cancellations, and tells
 * onDone null on success or an error text on failure.
 */
package com.draletra.ui.client

import androidx.compose.runtime.MutableState
import com.draletra.data.api.ClientApi

internal suspend fun reminderDefaultsAction(
    api: ClientApi,
    defaultDayBefore: String,
    defaultAmountBefore: Int,
    onDone: (String?) -> Unit,
    loading: MutableState<Boolean>,
    bookings: MutableState<List<MyBooking>>,
    cancellations: MutableState<List<Cancellation>>,
) {
    try {
        api.reminderDefaults(defaultDayBefore, defaultAmountBefore, true)
        // Reload sits inside the try, so if it throws, onDone reports an error even though the
        // save succeeded.
        reload(api, loading, bookings, cancellations)
        onDone(null)
    } catch (e: Exception) {
        onDone(e.message ?: "Помилка збереження")
    }
}
