package com.draletra.ui.client

import androidx.compose.runtime.MutableState
import com.draletra.data.api.ClientApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DismissCancellationClick(
    private val row: Cancellation,
    private val scope: CoroutineScope,
    private val api: ClientApi,
    private val loading: MutableState<Boolean>,
    private val bookings: MutableState<List<MyBooking>>,
    private val cancellations: MutableState<List<Cancellation>>
) : () -> Unit {
    override fun invoke() {
        // Both fields are read before launch, so the coroutine captures slug and id, not row.
        val slug = row.slug
        val id = row.id
        // The work runs in scope and stops if scope is cancelled.
        scope.launch { dismissCancellationAndReload(api, slug, id, loading, bookings, cancellations) }
    }
}
