package com.draletra.ui.clients

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * ACTION_DIAL only fills in the dialer, so no call permission is needed.
 */
internal class CallClientAction(private val context: Context, private val client: Client) : () -> Unit {
    override fun invoke() {
        // Якщо немає програми для набору номера — нічого не робимо.
        try { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + client.phone))) } catch (_: Exception) {}
        return
    }
}
