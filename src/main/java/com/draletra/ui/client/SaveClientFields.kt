/*
 * Saves the client's profile to the server, then reports the outcome through the given Compose
 * states.
 */
package com.draletra.ui.client

import androidx.compose.runtime.MutableState
import com.draletra.data.api.ClientApi
import com.draletra.data.auth.ClientStorage

suspend fun saveClientFields(api: ClientApi, store: ClientStorage, snap: String, nameState: MutableState<String>, avatarState: MutableState<String>, savedSnapshotState: MutableState<String>, saveMsgState: MutableState<String?>, errorState: MutableState<String?>, savingState: MutableState<Boolean>) {
    try {
    val name = nameState.value.trim()
    // The name is sent trimmed, alongside the stored phone and birthday; a failure here skips all
    // three updates below.
    api.saveProfile(name, store.phone, store.birthday, avatarState.value)
    store.name = nameState.value.trim()
    // The snapshot advances only after the server accepts the save.
    savedSnapshotState.value = snap
    saveMsgState.value = "\u0417\u0431\u0435\u0440\u0435\u0436\u0435\u043D\u043E \u2713"
    } catch (e: Exception) {
        errorState.value = (e.message ?: "Помилка збереження")
    }
    // Reached after success or a caught failure, so the saving flag always resets.
    savingState.value = false
}
