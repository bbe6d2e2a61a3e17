package com.draletra.ui.onboarding

import androidx.compose.runtime.MutableState
import com.draletra.data.api.ApiException
import com.draletra.data.api.DraletraApi
import com.draletra.data.auth.AuthStorage
import com.draletra.data.auth.ClientStorage
import com.draletra.data.auth.saveOwnerSession

/**
 * Вхід за телефоном і паролем: клієнт — clientLogin, спеціаліст — platformLogin.
 * Видалений профіль (403/410) пропонує відновлення через pendingRestore.
 */
internal suspend fun doLogin(
    phone: MutableState<String>,
    password: MutableState<String>,
    role: Role,
    store: ClientStorage,
    isSpecialistAccount: Boolean,
    auth: AuthStorage,
    onClientLoggedIn: () -> Unit,
    onSpecialistLoggedIn: () -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    pendingRestore: MutableState<Role?>,
) {
    val base = ClientStorage.BASE_URL
    try {
        if (role == Role.CLIENT) {
            val r = DraletraApi.clientLogin(base, phone.value, password.value, store.clientId)
            r.optString("client_id").takeIf { it.isNotBlank() }?.let { store.clientId = it }
            store.phone = r.optString("phone", phone.value)
            store.name = r.optString("name", store.name)
            store.mode = "client"
            // Той самий номер має бізнес: сесію власника теж зберігаємо (best-effort).
            if (isSpecialistAccount) try { saveOwnerSession(auth, DraletraApi.platformLogin(base, phone.value, password.value)) } catch (_: Exception) {}
            loading.value = false
            onClientLoggedIn()
        } else {
            val r = DraletraApi.platformLogin(base, phone.value, password.value)
            if (!saveOwnerSession(auth, r)) throw ApiException("Сервер не повернув токен")
            loading.value = false
            onSpecialistLoggedIn()
        }
    } catch (e: Exception) {
        loading.value = false
        if (e is ApiException && (e.httpCode == 403 || e.httpCode == 410)) pendingRestore.value = role
        error.value = e.message ?: "Помилка входу"
    }
}
