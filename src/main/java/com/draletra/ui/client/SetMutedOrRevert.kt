/*
 * Sends the mute flag. If the call fails, the state is set to !m, the value it had before a toggle
 * to m.
 */
package com.draletra.ui.client

import com.draletra.data.api.ClientApi

internal suspend fun setMutedOrRevert(api: ClientApi, m: Boolean, muted: androidx.compose.runtime.MutableState<Boolean>) {
    try {
        api.setMuted(m)
    } catch (e: Exception) {
        muted.value = !m
    }
}
