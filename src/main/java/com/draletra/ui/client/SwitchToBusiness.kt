package com.draletra.ui.client

import com.draletra.data.api.ClientApi
import com.draletra.data.auth.AuthStorage

internal suspend fun switchToBusiness(
    api: ClientApi,
    context: android.content.Context,
    onSwitchToBusiness: () -> Unit,
    switchError: androidx.compose.runtime.MutableState<String?>,
    switching: androidx.compose.runtime.MutableState<Boolean>,
) {
    try {
        val r = api.openExistingBusiness()
        val tk = r.optString("token")
        val sl = r.optString("slug")
        // Both values are required; rejecting here leaves the stored session untouched.
        if (tk.isBlank() || sl.isBlank()) throw Exception("Сервер не повернув сесію")
        val auth = AuthStorage.get(context)
        auth.baseUrl = com.draletra.data.auth.ClientStorage.BASE_URL
        auth.slug = sl
        auth.token = tk
        auth.businessName = r.optString("business_name", "").ifBlank { null }
        auth.lastNotificationCheckMs = System.currentTimeMillis()
        onSwitchToBusiness()
    } catch (e: Exception) {
        switchError.value = e.message ?: "Не вдалося відкрити бізнес-профіль"
    }
    // Runs after both success and a caught failure, so the switching flag is cleared either way.
    switching.value = false
}
