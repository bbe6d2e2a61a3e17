package com.draletra.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.draletra.data.api.DraletraApi
import com.draletra.data.auth.AuthStorage
import org.json.JSONArray

/**
 * Checks for new bookings in the background without opening the app.
 *
 * Uses adminNotifications(since = lastNotificationCheckMs) and shows a
 * system notification for the new bookings. After successful
 * processing, lastNotificationCheckMs is updated (so we don't re-notify
 * the same ones).
 */
class BookingPollingWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val auth = AuthStorage.get(applicationContext)
        // Logged out is not a failure; success ends this run without backoff.
        if (!auth.isLoggedIn) return Result.success()

        return try {
            // A null baseUrl or slug throws here and lands in the catch below as a retry.
            val api = DraletraApi(
                baseUrl = auth.baseUrl!!,
                slug = auth.slug!!,
                token = auth.token,
            )
            val since = auth.lastNotificationCheckMs
            // The cursor moves only after notifying succeeds, so a failed run fetches the same
            // window again.
            val resp = api.adminNotifications(since)

            val newBookings = resp.optJSONArray("new_bookings") ?: JSONArray()
            // Falls back to device time when the response lacks "now".
            val serverNow = resp.optLong("now", System.currentTimeMillis())

            if (newBookings.length() > 0) {
                // Details of the first new booking are shown in the notification.
                val first = newBookings.getJSONObject(0)
                val singleText = "${first.optString("time")} ${first.optString("name")} ${first.optString("phone")}"
                // A missing or non-positive id, or a blank date, is passed as null.
                NotificationHelper.showNewBookings(
                    context = applicationContext,
                    count = newBookings.length(),
                    firstLine = singleText,
                    firstBookingId = first.optLong("id", -1).takeIf { it > 0 },
                    firstBookingDate = first.optString("date", "").takeIf { it.isNotBlank() },
                )
            }

            // By server clock — avoids skew between client and server.
            auth.lastNotificationCheckMs = serverNow

            Result.success()
        } catch (e: Exception) {
            // Offline or temporary error — retry
            Result.retry()
        }
    }
}
