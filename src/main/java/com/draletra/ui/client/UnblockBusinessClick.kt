package com.draletra.ui.client

import android.content.Context

import com.draletra.data.api.ClientApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Turns an unblock into a plain () -> Unit click handler: invoking it starts a coroutine in the
 * given scope that builds an UnblockBusinessAction from the business slug and runs it.
 */
internal class UnblockBusinessClick(
    private val b: Business,
    private val scope: CoroutineScope,
    private val api: ClientApi,
    private val ctx: Context,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val businesses: androidx.compose.runtime.MutableState<List<Business>>,
    private val archived: androidx.compose.runtime.MutableState<List<Business>>,
    private val blocked: androidx.compose.runtime.MutableState<List<Business>>,
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once without waiting for the request, so two quick taps start two
        // separate coroutines.
        scope.launch {
            UnblockBusinessAction(api, b.slug, ctx, loading, businesses, archived, blocked).run()
        }
    }
}
