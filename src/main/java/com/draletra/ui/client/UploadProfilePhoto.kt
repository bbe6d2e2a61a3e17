/*
 * Compresses a picked image off the main thread and uploads it, then stores the returned URL and
 * updates the screen's Compose state.
 */
package com.draletra.ui.client

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.draletra.data.api.ClientApi
import com.draletra.data.auth.ClientStorage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Compress the selected profile photo and upload it to the server.
 */
suspend fun uploadProfilePhoto(
    api: ClientApi,
    store: ClientStorage,
    context: Context,
    uri: Uri,
    error: MutableState<String?>,
    photoUrl: MutableState<String>,
    photoBust: MutableIntState,
    saveMsg: MutableState<String?>
) {
    // A null result means the photo could not be read, so nothing is uploaded.
    val bytes = withContext(Dispatchers.Default) { compressAvatar(context, uri) }
    if (bytes == null) { error.value = "Не вдалося прочитати фото"; return }
    try {
        // If the upload throws, nothing is stored and only the error is set.
        photoUrl.value = api.uploadAvatar(bytes)
        store.avatarUrl = photoUrl.value
        // Incrementing signals a change even when the server returns the previous URL.
        photoBust.intValue = photoBust.intValue + 1
        saveMsg.value = "Фото оновлено ✓"
    } catch (e: Exception) { error.value = e.message ?: "Помилка завантаження фото" }
}
