/*
 * Finishes client registration by checking the entered password. It uses the Firebase ID token
 * when one is present and the verification token otherwise. Profile fields from the reply go into
 * ClientStorage. It then tries a platform login, and if that returns both a token and a slug, it
 * fills AuthStorage as well. The Compose states hold the inputs and report loading and errors back
 * to the UI. A failed platform login is ignored, while a failed verification clears loading and
 * shows the message.
 */
package com.draletra.ui.onboarding

import android.content.Context
import androidx.compose.runtime.MutableState
import com.draletra.data.api.DraletraApi
import com.draletra.data.auth.AuthStorage
import com.draletra.data.auth.ClientStorage
import com.draletra.data.auth.CredentialHelper

internal suspend fun registerClientRequest(
    store: ClientStorage,
    context: Context,
    onDone: () -> Unit,
    fbIdToken: MutableState<String?>,
    password: MutableState<String>,
    token: MutableState<String?>,
    phone: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String>
) {
    try {
        // A non-null Firebase ID token selects the Firebase route; otherwise the verification
        // token is sent, as an empty string when it is null.
        val r = if (fbIdToken.value != null) {
            DraletraApi.clientVerifyFirebase(
                ClientStorage.BASE_URL,
                fbIdToken.value!!,
                password.value,
                store.clientId
            )
        } else {
            DraletraApi.clientVerifyFinish(ClientStorage.BASE_URL, token.value ?: "", password.value, store.clientId)
        }
        // A blank or missing client_id leaves the stored id unchanged.
        r.optString("client_id").takeIf { it.isNotBlank() }?.let { store.clientId = it }
        // optString with a fallback keeps the typed phone, or the stored value, when the reply
        // lacks that key.
        store.phone = r.optString("phone", phone.value)
        store.name = r.optString("name", store.name)
        store.birthday = r.optString("birthday", store.birthday)
        store.avatar = r.optString("avatar", store.avatar)
        store.avatarUrl = r.optString("avatar_url", store.avatarUrl)
        store.mode = "client"
        // Any exception from the platform login is discarded, so registration still reaches onDone
        // without specialist credentials.
        try {
            val sr = DraletraApi.platformLogin(ClientStorage.BASE_URL, phone.value, password.value)
            val tok = sr.optString("token"); val sl = sr.optString("slug")
            // AuthStorage is written only when both the token and the slug are non-blank.
            if (tok.isNotBlank() && sl.isNotBlank()) AuthStorage.get(context).also {
                it.baseUrl = ClientStorage.BASE_URL; it.slug = sl; it.token = tok
                it.businessName = null; it.lastNotificationCheckMs = System.currentTimeMillis()
            }
        } catch (_: Exception) {
        }
        loading.value = false
        CredentialHelper.savePassword(context, phone.value, password.value)
        onDone()
    } catch (e: Exception) {
        loading.value = false
        // An exception without a message shows the fixed fallback text.
        error.value = e.message ?: "Помилка"
    }
}
