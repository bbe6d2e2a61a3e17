/*
 * Click handler that holds one cancellation and the shared loading and list states. Each call
 * launches a coroutine in the given scope that dismisses the cancellation and reloads.
 */
package com.draletra.ui.client

import androidx.compose.runtime.MutableState
import com.draletra.data.api.ClientApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DismissCancellationClick(
    private val cancellation: Cancellation,
    private val scope: CoroutineScope,
    private val api: ClientApi,
    private val loading: MutableState<Boolean>,
    private val bookings: MutableState<List<MyBooking>>,
    private val cancellations: MutableState<List<Cancellation>>
) : () -> Unit {
    override fun invoke() {
        // Both fields are read before launch, so the coroutine captures them, not the object.
        val slug = cancellation.slug
        val id = cancellation.id
        // Launch returns at once, so invoke never waits for the API, and repeated clicks start
        // separate coroutines.
        scope.launch { dismissCancellationAndReload(api, slug, id, loading, bookings, cancellations) }
    }
}
