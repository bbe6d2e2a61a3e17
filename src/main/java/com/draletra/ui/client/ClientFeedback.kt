package com.draletra.ui.client

import com.draletra.data.api.ClientApi

import org.json.JSONArray

/** Load feedback list. */
suspend fun loadFeedbackList(api: ClientApi): JSONArray = api.feedbackList()

/** Submit feedback. */
suspend fun submitFeedback(api: ClientApi, category: String?, text: String, threadId: String?, attachments: List<String>) {
    // Failures propagate to the caller; arguments are forwarded unchanged.
    api.feedbackSubmit(category, text, threadId, attachments)
}

/** Upload feedback image. */
suspend fun uploadFeedbackImage(api: ClientApi, bytes: ByteArray) = api.uploadFeedbackImage(bytes)

/** Mark feedback seen. */
suspend fun markFeedbackSeen(api: ClientApi, id: String) { api.feedbackSeen(id) }
