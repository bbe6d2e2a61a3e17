package com.draletra.ui.client

import com.draletra.data.api.ClientApi

/** Save reminder defaults; reports null on success or an error message. */
suspend fun saveReminderDefaults(api: ClientApi, dayTime: String, hoursBefore: Int, onDone: (String?) -> Unit) {
    try {
        api.reminderDefaults(dayTime, hoursBefore, true)
        onDone(null)
    } catch (e: Exception) {
        // An exception without a message still reports non-null text, so it never reads as
        // success.
        onDone(e.message ?: "Помилка збереження")
    }
}
