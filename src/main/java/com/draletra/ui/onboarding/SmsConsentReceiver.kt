/*
 * Handles SMS Retriever broadcasts for the user-consent flow. On a successful SMS_RETRIEVED
 * broadcast, it launches the supplied consent intent through the Compose launcher. All broadcasts
 * are ignored once verified is true.
 */
package com.draletra.ui.onboarding

import androidx.compose.runtime.MutableState

internal class SmsConsentReceiver(
    private val verified: MutableState<Boolean>,
    private val smsConsentLauncher: androidx.activity.compose.ManagedActivityResultLauncher<android.content.Intent, androidx.activity.result.ActivityResult>
) : android.content.BroadcastReceiver() {
    override fun onReceive(ctx: android.content.Context, intent: android.content.Intent) {
        // Once verified, later messages do not reopen the consent prompt.
        if (verified.value) return
        if (intent.action != com.google.android.gms.auth.api.phone.SmsRetriever.SMS_RETRIEVED_ACTION) return
        val extras = intent.extras ?: return
        // A missing or non-Status value ends handling quietly.
        val status = extras.get(com.google.android.gms.auth.api.phone.SmsRetriever.EXTRA_STATUS)
                as? com.google.android.gms.common.api.Status ?: return
        if (status.statusCode == com.google.android.gms.common.api.CommonStatusCodes.SUCCESS) {
            val consentIntent = extras.getParcelable<android.content.Intent>(
                com.google.android.gms.auth.api.phone.SmsRetriever.EXTRA_CONSENT_INTENT
            )
            if (consentIntent != null) {
                // Any exception from launch is discarded, and onReceive returns normally.
                try { smsConsentLauncher.launch(consentIntent) } catch (_: Exception) {}
            }
        }
    }
}
