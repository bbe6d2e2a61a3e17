/*
 * Deletes the avatar on the server, then clears the shown photo URL and the stored avatar URL. A
 * failed delete returns early and leaves both unchanged.
 */
package com.draletra.ui.client

import com.draletra.data.api.ClientApi
import com.draletra.data.auth.ClientStorage

internal suspend fun clearAvatar(api: ClientApi, store: ClientStorage, photoUrl: androidx.compose.runtime.MutableState<String>) {
    try {
        api.deleteAvatar()
    } catch (e: Exception) {
        return
    }
    try {
        photoUrl.value = ""
        store.avatarUrl = ""
    } catch (e: Exception) { }
}
