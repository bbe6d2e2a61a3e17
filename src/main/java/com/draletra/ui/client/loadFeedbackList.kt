package com.draletra.ui.client

import com.draletra.data.api.ClientApi

import org.json.JSONArray

/** Load feedback list. */
suspend fun loadFeedbackList(api: ClientApi): JSONArray = api.feedbackList()
