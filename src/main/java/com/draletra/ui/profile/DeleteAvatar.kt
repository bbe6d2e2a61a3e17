/*
 * Deletes the business avatar on the server, then clears the shown photo URL and the stored avatar
 * URL.
 */
package com.draletra.ui.profile

import androidx.compose.runtime.MutableState
import com.draletra.data.api.DraletraApi
import com.draletra.data.auth.AuthStorage

internal suspend fun deleteAvatar(
    api: DraletraApi,
    auth: AuthStorage,
    photoUrl: MutableState<String>
) {
    try {
        api.deleteBusinessAvatar()
    } catch (e: Exception) {
        // A failed delete leaves both URLs unchanged.
        return
    }
    try {
        photoUrl.value = ""
        // Сбрасываем аватар и в локальном хранилище
        auth.avatarUrl = ""
    } catch (e: Exception) {
    }
}
