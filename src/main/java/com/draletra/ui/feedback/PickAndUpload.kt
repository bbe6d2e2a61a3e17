package com.draletra.ui.feedback

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.draletra.util.ImageUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Compress a picked screenshot off the main thread, upload it, and stage the
 *  returned key and the uri for submission. Upload failures are ignored. */
internal suspend fun pickAndUpload(
    api: FeedbackApi,
    uri: Uri,
    busy: MutableState<Boolean>,
    context: Context,
    pendingKeys: MutableState<List<String>>,
    pendingUris: MutableState<List<Uri>>,
) {
    busy.value = true
    val bytes = withContext(Dispatchers.Default) {
        ImageUtils.compressScreenshot(context, uri)
    }
    if (bytes != null) {
        // An upload failure stages nothing, the same as a failed compression.
        val key = try { api.upload(bytes) } catch (_: Exception) { null }
        if (key != null) {
            val keys = pendingKeys.value
            // Keys and uris are appended together only after a successful upload, so both lists
            // stay the same length and index-aligned.
            pendingKeys.value = keys + key
            pendingUris.value = pendingUris.value + uri
        }
    }
    busy.value = false
}
