package com.draletra

import com.draletra.data.auth.ClientStorage

/** Build constants. The feedback host is the app's one server host. */
object BuildConfig {
    val DRALETRA_FEEDBACK_URL: String get() = ClientStorage.BASE_URL
}
