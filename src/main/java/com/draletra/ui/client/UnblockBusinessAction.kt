package com.draletra.ui.client

import android.content.Context

import com.draletra.data.api.ClientApi

/**
 * Unblocks one business by slug, then reloads the lists, toggling loading through reload.
 */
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
     * Must run inside a coroutine; the reload error is swallowed too.
     */
    suspend fun run() {
        // Failures are ignored; the lists are only reloaded after a successful unblock.
        try { api.unblockBusiness(slug); reload(ctx, api, loading, businesses, archived, blocked) } catch (e: Exception) {}
    }
}
