/*
 * Same reload call as reloadBookings but passing true, as the block and dismiss paths also do.
 */
package com.draletra.ui.client

import androidx.compose.runtime.MutableState
import com.draletra.data.api.ClientApi

internal suspend fun reloadOnObserve(
    api: ClientApi, loading: MutableState<Boolean>,
    bookings: MutableState<List<MyBooking>>, cancellations: MutableState<List<Cancellation>>
) = reload(api, loading, bookings, cancellations, true)
