/*
 * Click handler that launches a coroutine in the given scope, which blocks this cancellation's
 * business and reloads both lists.
 */
package com.draletra.ui.client

import androidx.compose.runtime.MutableState
import com.draletra.data.api.ClientApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BlockBusinessClick(
    private val cancellation: Cancellation,
    private val scope: CoroutineScope,
    private val api: ClientApi,
    private val loading: MutableState<Boolean>,
    private val bookings: MutableState<List<MyBooking>>,
    private val cancellations: MutableState<List<Cancellation>>
) : () -> Unit {
    override fun invoke() {
        // Reading slug first lets the coroutine capture only the string.
        val slug = cancellation.slug
        scope.launch { blockAndReload(api, slug, loading, bookings, cancellations) }
    }
}
