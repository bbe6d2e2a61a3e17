/*
 * Sends the unblock request for one business slug and, when it succeeds, refreshes the shared
 * loading and list states through reload and confirms with a short toast.
 */
package com.draletra.ui.client

import android.content.Context

import com.draletra.data.api.ClientApi

internal class UnblockBusinessAction(
    private val api: ClientApi,
    private val slug: String,
    private val ctx: Context,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val businesses: androidx.compose.runtime.MutableState<List<Business>>,
    private val archived: androidx.compose.runtime.MutableState<List<Business>>,
    private val blocked: androidx.compose.runtime.MutableState<List<Business>>,
) {
    /**
     * Must run inside a coroutine; a failure shows a toast.
     */
    suspend fun run() {
        // The lists are only reloaded after a successful unblock.
        try {
            // The two calls share one try, so a throw from reload also goes to the catch, and the
            // error toast shows even though the server already returned from unblockBusiness.
            api.unblockBusiness(slug); reload(ctx, api, loading, businesses, archived, blocked)
            android.widget.Toast.makeText(ctx, "Розблоковано", android.widget.Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            android.widget.Toast.makeText(ctx, "Помилка розблокування", android.widget.Toast.LENGTH_LONG).show()
        }
    }
}
