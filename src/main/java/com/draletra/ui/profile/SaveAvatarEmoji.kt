/*
 * Sends the current emoji to the backend as the avatar_emoji setting, and ignores any failure.
 */
package com.draletra.ui.profile

import androidx.compose.runtime.MutableState
import com.draletra.data.api.DraletraApi
import org.json.JSONObject

// Сохранение выбранного эмодзи в бекенде
private suspend fun saveAvatarEmoji(api: DraletraApi, avatarEmoji: MutableState<String>) {
    try {
        api.saveSettings(JSONObject().put("avatar_emoji", avatarEmoji.value))
    } catch (e: Exception) {
    }
}
