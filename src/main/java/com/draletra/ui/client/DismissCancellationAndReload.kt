/*
 * Dismisses one cancellation by slug and id through the API, then reloads bookings and
 * cancellations.
 */
package com.draletra.ui.client

import androidx.compose.runtime.MutableState
import com.draletra.data.api.ClientApi

internal suspend fun dismissCancellationAndReload(
    api: ClientApi, slug: String, id: Long, loading: MutableState<Boolean>,
    bookings: MutableState<List<MyBooking>>, cancellations: MutableState<List<Cancellation>>
) {
    // Errors are swallowed, and the reload runs regardless.
    try { api.dismissCancellation(slug, id) } catch (e: Exception) { }
    reload(api, loading, bookings, cancellations, true)
}
