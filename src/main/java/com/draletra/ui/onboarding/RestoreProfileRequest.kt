/*
 * Restores an account from a phone and password, branching on role. The client role calls the
 * client restore endpoint and updates ClientStorage. Any other role calls the platform restore
 * endpoint and stores the token and slug in AuthStorage. Each branch clears loading before its own
 * callback. Any exception clears loading and puts its message into error.
 */
package com.draletra.ui.onboarding

import androidx.compose.runtime.MutableState
import com.draletra.data.api.ApiException
import com.draletra.data.api.DraletraApi
import com.draletra.data.auth.AuthStorage
import com.draletra.data.auth.ClientStorage

internal suspend fun restoreProfileRequest(
    role: Role,
    store: ClientStorage,
    onClientLoggedIn: () -> Unit,
    auth: AuthStorage,
    onSpecialistLoggedIn: () -> Unit,
    phone: MutableState<String>,
    password: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String>
) {
    try {
        if (role == Role.CLIENT) {
            val r = DraletraApi.clientRestore(
                ClientStorage.BASE_URL,
                phone.value,
                password.value,
                store.clientId
            )
            // A blank or missing client_id keeps the id already in the store.
            r.optString("client_id").takeIf { it.isNotBlank() }?.let { store.clientId = it }
            store.phone = r.optString("phone", phone.value)
            store.name = r.optString("name", store.name)
            store.mode = "client"
            loading.value = false
            onClientLoggedIn()
        } else {
            val r = DraletraApi.platformRestore(
                ClientStorage.BASE_URL,
                phone.value,
                password.value
            )
            val token = r.optString("token")
            val slug = r.optString("slug")
            // A reply missing either value throws here, and the catch below turns that into the
            // shown error.
            if (token.isBlank() || slug.isBlank()) throw ApiException("Сервер не повернув токен")
            auth.baseUrl = ClientStorage.BASE_URL
            auth.slug = slug
            auth.token = token
            auth.businessName = null
            // The notification check time is reset to now for the newly restored session.
            auth.lastNotificationCheckMs = System.currentTimeMillis()
            loading.value = false
            onSpecialistLoggedIn()
        }
    } catch (e: Exception) {
        loading.value = false
        error.value = e.message ?: "Помилка відновлення"
    }
}
