/*
 * Fetches the client's businesses and splits them into active, archived and blocked lists stored
 * in caller-owned Compose state. loadClientBusinesses only delegates to reload. reload raises the
 * loading flag, first tries to add the user's own business, then maps each JSON array through
 * parse. Any exception is swallowed, so lists not yet assigned keep their old values, and loading
 * is cleared at the end.
 */
package com.draletra.ui.client

import android.content.Context

import androidx.compose.runtime.MutableState

import com.draletra.data.api.ClientApi
import com.draletra.data.auth.AuthStorage

internal suspend fun loadClientBusinesses(
    context: Context,
    api: ClientApi,
    loading: MutableState<Boolean>,
    businesses: MutableState<List<Business>>,
    archived: MutableState<List<Business>>,
    blocked: MutableState<List<Business>>,
) = reload(context, api, loading, businesses, archived, blocked)

/**
 * Missing optional fields fall back to defaults. For example, an object holding only slug and name
 * yields rating 0.0, rating_count 0 and status "normal".
 */
private fun parse(b: org.json.JSONObject) = Business(
    b.optString("slug"), b.optString("name"), b.optString("address", ""),
    b.optString("avatar_url", ""), b.optString("avatar_emoji", ""),
    b.optDouble("rating", 0.0), b.optInt("rating_count", 0),
    b.optString("status", "normal"),
)

internal suspend fun reload(
    context: Context,
    api: ClientApi,
    loading: MutableState<Boolean>,
    businesses: MutableState<List<Business>>,
    archived: MutableState<List<Business>>,
    blocked: MutableState<List<Business>>,
) {
    loading.value = true
    // Спершу додаємо власний бізнес (якщо він є) до списку; помилку додавання ігноруємо.
    try {
        val own = AuthStorage.get(context).slug
        // The inner catch keeps a failed add from skipping the businesses fetch that follows.
        if (!own.isNullOrBlank()) { try { api.addBusiness(own) } catch (_: Exception) {} }
        val res = api.businesses()
        // If the key is absent from the response, the list becomes empty rather than keeping its
        // previous contents.
        businesses.value = res.optJSONArray("businesses")?.let { arr ->
            (0 until arr.length()).map { parse(arr.getJSONObject(it)) }
        } ?: emptyList()
        // Архів — обидві групи в одній заготовці.
        archived.value = res.optJSONArray("archived")?.let { arr ->
            (0 until arr.length()).map { parse(arr.getJSONObject(it)) }
        } ?: emptyList()
        blocked.value = res.optJSONArray("blocked")?.let { arr ->
            (0 until arr.length()).map { parse(arr.getJSONObject(it)) }
        } ?: emptyList()
    } catch (_: Exception) {}
    // This line sits outside the try, so loading returns to false after both success and a caught
    // failure.
    loading.value = false
}
