/*
 * Blocks a business by slug through the API, then reloads the client's bookings and cancellations.
 */
package com.draletra.ui.client

import androidx.compose.runtime.MutableState
import com.draletra.data.api.ClientApi

internal suspend fun blockAndReload(
    api: ClientApi, slug: String, loading: MutableState<Boolean>,
    bookings: MutableState<List<MyBooking>>, cancellations: MutableState<List<Cancellation>>
) {
    // Failures are swallowed, so the reload still runs.
    try { api.blockBusiness(slug) } catch (e: Exception) { }
    reload(api, loading, bookings, cancellations, true)
}
