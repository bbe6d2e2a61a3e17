package com.draletra.ui.feedback

import org.json.JSONArray

// Network seam: bundles the four I/O callbacks + server origin so they cross
// function + composable boundaries as one value instead of five params each.
data class FeedbackApi(
    val list: suspend () -> JSONArray,
    val submit: suspend (String?, String, String?, List<String>) -> Unit,
    val upload: suspend (ByteArray) -> String?,
    val seen: suspend (String) -> Unit,
    val baseUrl: String,
)
