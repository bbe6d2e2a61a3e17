/*
 * Sends the trimmed name, the stored phone and birthday, and the selected avatar to the server.
 * The avatar is written to local storage only after the save succeeds, so a failure leaves storage
 * as it was.
 */
package com.draletra.ui.client

import com.draletra.data.api.ClientApi
import com.draletra.data.auth.ClientStorage

internal suspend fun saveProfileState(api: ClientApi, store: ClientStorage, nameState: androidx.compose.runtime.MutableState<String>, avatarState: androidx.compose.runtime.MutableState<String>) {
    try {
        api.saveProfile(
            nameState.value.trim(),
            store.phone,
            store.birthday,
            avatarState.value,
        )
    } catch (e: Exception) {
        return
    }
    try {
        store.avatar = avatarState.value
    } catch (e: Exception) {
    }
}
