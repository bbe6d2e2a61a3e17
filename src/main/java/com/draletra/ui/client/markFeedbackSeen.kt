package com.draletra.ui.client

import com.draletra.data.api.ClientApi

/** Mark feedback seen. */
suspend fun markFeedbackSeen(api: ClientApi, id: String) { api.feedbackSeen(id) }
