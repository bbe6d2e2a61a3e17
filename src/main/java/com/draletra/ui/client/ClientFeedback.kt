package com.draletra.ui.client

import com.draletra.data.api.ClientApi

import org.json.JSONArray

/** Load feedback list. */
suspend fun loadFeedbackList(api: ClientApi): JSONArray = api.feedbackList()

/** Submit feedback. */
suspend fun submitFeedback(api: ClientApi,c: String?, t: String, tid: String?, k: List<String>) {
    // Failures propagate to the caller; arguments are forwarded unchanged.
    api.feedbackSubmit(c, t, tid, k)
}

/** Upload feedback image. */
suspend fun uploadFeedbackImage(api: ClientApi, b: ByteArray) = api.uploadFeedbackImage(b)

/** Mark feedback seen. */
suspend fun markFeedbackSeen(api: ClientApi, id: String) { api.feedbackSeen(id) }
