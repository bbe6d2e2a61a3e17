/*
 * Delegates to reload with the same api and states, leaving reload's extra parameter at its
 * default.
 */
package com.draletra.ui.client

import androidx.compose.runtime.MutableState
import com.draletra.data.api.ClientApi

internal suspend fun reloadBookings(
    api: ClientApi, loading: MutableState<Boolean>,
    bookings: MutableState<List<MyBooking>>, cancellations: MutableState<List<Cancellation>>
) = reload(api, loading, bookings, cancellations)
