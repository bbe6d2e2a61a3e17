/*
 * Saves the paused flag to the backend and clears the saving flag when done.
 */
package com.draletra.ui.profile

import androidx.compose.runtime.MutableState
import com.draletra.data.api.DraletraApi
import org.json.JSONObject

internal suspend fun saveBookingsPaused(
    api: DraletraApi,
    working: Boolean,
    paused: MutableState<Boolean>,
    pauseSaving: MutableState<Boolean>
) {
    try {
        api.saveSettings(JSONObject().put("bookings_paused", paused.value))
    } catch (e: Exception) {
        // Если сохранение не удалось - переключатель получает значение working
        paused.value = working
    }
    // This is reached after both success and failure, because the catch does not rethrow.
    pauseSaving.value = false
}
