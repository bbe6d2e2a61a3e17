/*
 * Passes both passwords to the API; any exception reaches the caller.
 */
package com.draletra.ui.client

import com.draletra.data.api.ClientApi

/** Change password. */
suspend fun changePassword(api: ClientApi, oldPw: String, newPw: String) {
    api.changePassword(oldPw, newPw)
}
