package com.draletra.ui.feedback

import org.json.JSONObject

/** Marks the ticket seen on the server if it has unread messages; failures
 *  are ignored. All I/O via the [FeedbackApi] seam. */
internal suspend fun markSeenIfUnread(t: JSONObject, api: FeedbackApi) {
    // A missing or non-boolean flag reads as false, so no request is sent.
    if (t.optBoolean("user_unread")) {
        try { api.seen(t.optString("id")) } catch (_: Exception) {}
    }
}
