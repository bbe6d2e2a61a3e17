/*
 * Compresses the picked image off the main thread, uploads it, and on success stores the returned
 * URL and a new version in both the state and auth. An unreadable image or a failed upload sets
 * errorState, and saveMsgState changes only on success.
 */
package com.draletra.ui.profile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.draletra.data.api.DraletraApi
import com.draletra.data.auth.AuthStorage
import com.draletra.util.ImageUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadPhoto(
    api: DraletraApi,
    auth: AuthStorage,
    context: Context,
    uri: Uri,
    errorState: MutableState<String?>,
    photoUrlState: MutableState<String>,
    avatarVerState: MutableLongState,
    saveMsgState: MutableState<String?>,
) {
    val bytes = withContext(Dispatchers.Default) { ImageUtils.compressAvatar(context, uri) }
    // A null result from compression is treated as an unreadable photo, and nothing is uploaded.
    if (bytes == null) { errorState.value = "Не вдалося прочитати фото"; return }
    try {
        photoUrlState.value = api.uploadBusinessAvatar(bytes)
        auth.avatarUrl = photoUrlState.value
        // The current time is used as the version, so each successful upload yields a new value
        // even when the URL is unchanged.
        avatarVerState.longValue = System.currentTimeMillis()
        auth.avatarVersion = avatarVerState.longValue
        saveMsgState.value = "Фото оновлено ✓"
    } catch (e: Exception) { errorState.value = e.message ?: "Помилка завантаження фото" }
}
