/*
 * Opens the existing business profile on the server, saves the returned owner session and only
 * then calls onSwitchToBusiness. Any failure, including a session that saveOwnerSession rejects,
 * puts a message into switchError instead.
 */
package com.draletra.ui.client

import com.draletra.data.api.ClientApi
import com.draletra.data.auth.AuthStorage
import com.draletra.data.auth.saveOwnerSession

internal suspend fun switchToBusiness(
    api: ClientApi,
    context: android.content.Context,
    onSwitchToBusiness: () -> Unit,
    switchError: androidx.compose.runtime.MutableState<String?>,
    switching: androidx.compose.runtime.MutableState<Boolean>,
) {
    try {
        val r = api.openExistingBusiness()
        if (!saveOwnerSession(AuthStorage.get(context), r)) throw Exception("Сервер не повернув сесію")
        onSwitchToBusiness()
    } catch (e: Exception) {
        switchError.value = e.message ?: "Не вдалося відкрити бізнес-профіль"
    }
    // Runs after both success and failure, so the in-progress flag is always cleared.
    switching.value = false
}
