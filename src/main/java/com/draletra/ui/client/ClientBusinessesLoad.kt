package com.draletra.ui.client

import android.content.Context

import androidx.compose.runtime.MutableState

import com.draletra.data.api.ClientApi

/**
 * Passes every argument unchanged, in the same order, to reload.
 */
internal suspend fun loadClientBusinesses(
    context: Context,
    api: ClientApi,
    loading: MutableState<Boolean>,
    businesses: MutableState<List<Business>>,
    archived: MutableState<List<Business>>,
    blocked: MutableState<List<Business>>,
) = reload(context, api, loading, businesses, archived, blocked)
