/*
 * Checks the action and the extras first, then takes the client id from ClientStorage. It calls
 * goAsync so it can report the arrival time over the network off the main thread. When that call
 * finishes, it replaces the reminder notification with success or failure text.
 */
package com.draletra.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.draletra.data.api.ClientApi
import com.draletra.data.auth.ClientStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles the "on time" action from visit-reminder notifications.
 * Tells the server the customer will arrive on time and updates the notification.
 */
class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != NotificationHelper.ACTION_ETA_ON_TIME) return
        val slug = intent.getStringExtra(NotificationHelper.EXTRA_SLUG).orEmpty()
        // Missing numeric extras default to -1, which the checks below treat as absent; missing
        // strings become empty.
        val bookingId = intent.getLongExtra(NotificationHelper.EXTRA_ID, -1L)
        val notifId = intent.getIntExtra(NotificationHelper.EXTRA_NOTIF_ID, -1)
        val businessName = intent.getStringExtra(NotificationHelper.EXTRA_BIZ).orEmpty()
        // For example, a bookingId of -1 or a blank slug returns here, with no request and no
        // change to the notification.
        if (bookingId <= 0 || slug.isBlank()) return
        val clientId = ClientStorage.get(context).clientId ?: return
        val appCtx = context.applicationContext
        // Lets onReceive return while the coroutine runs; the broadcast stays pending until finish
        // is called.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                ClientApi(baseUrl = ClientStorage.BASE_URL, clientId = clientId)
                    .setEta(slug, bookingId, "on_time", 0)
                // With no usable notification id, the server is still told, but nothing is shown.
                if (notifId > 0) {
                    // A business name of "Salon" gives the prefix "Salon: "; a blank name gives no
                    // prefix.
                    val suffix = if (businessName.isNotBlank()) "$businessName: " else ""
                    NotificationHelper.showReminderConfirmation(
                        appCtx, notifId,
                        "${suffix}ви повідомили — будете вчасно 👍"
                    )
                }
            } catch (_: Exception) {
                // Any exception from the request lands here, and the same notification is
                // overwritten with the failure text.
                if (notifId > 0) {
                    NotificationHelper.showReminderConfirmation(
                        appCtx, notifId,
                        "Не вдалося надіслати. Відкрийте додаток і спробуйте ще раз."
                    )
                }
            } finally {
                // Runs on both paths, so the broadcast is always marked done even after an error.
                pending.finish()
            }
        }
    }
}
