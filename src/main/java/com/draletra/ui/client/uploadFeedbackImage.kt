package com.draletra.ui.client

import com.draletra.data.api.ClientApi

/** Upload feedback image. */
suspend fun uploadFeedbackImage(api: ClientApi, b: ByteArray) = api.uploadFeedbackImage(b)
