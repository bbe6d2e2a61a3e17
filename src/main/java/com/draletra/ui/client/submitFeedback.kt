package com.draletra.ui.client

import com.draletra.data.api.ClientApi

/** Submit feedback. */
suspend fun submitFeedback(api: ClientApi,c: String?, t: String, tid: String?, k: List<String>) {
    // Failures propagate to the caller; arguments are forwarded unchanged.
    api.feedbackSubmit(c, t, tid, k)
}
