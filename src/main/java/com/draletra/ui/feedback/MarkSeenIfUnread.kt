package com.draletra.ui.feedback

import org.json.JSONObject

/** Marks the ticket seen on the server if it has unread messages; failures
 *  are ignored. All I/O via the [FeedbackApi] seam. */
internal suspend fun markSeenIfUnread(thread: JSONObject, api: FeedbackApi) {
    // A missing or non-boolean flag reads as false, so no request is sent.
    if (thread.optBoolean("user_unread")) {
        try { api.seen(thread.optString("id")) } catch (_: Exception) {}
    }
}
