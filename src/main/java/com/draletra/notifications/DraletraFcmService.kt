/*
 * Receives Firebase Cloud Messaging callbacks. On a new token it sends the token to the backend
 * through two independent APIs, one for a logged-in master and one for a stored client id, each in
 * its own coroutine on a scope owned by the service. On each incoming message it branches on the
 * "type" data field, builds the title and text from other data fields with defaults for missing
 * keys, and passes them to NotificationHelper. A missing or unknown type, or a client_booking with
 * an unlisted event, shows nothing. The scope is cancelled in onDestroy, so registrations still in
 * flight are dropped.
 */
package com.draletra.notifications

import com.draletra.data.api.DraletraApi
import com.draletra.data.api.ClientApi
import com.draletra.data.auth.AuthStorage
import com.draletra.data.auth.ClientStorage
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Firebase Cloud Messaging сервіс: реєструє FCM-токен на бекенді
 * (для майстра та для клієнта) і показує сповіщення за data["type"].
 */
class DraletraFcmService : FirebaseMessagingService() {

    // Свій scope з SupervisorJob — щоб одна невдала операція не скасовувала
    // інші. Dispatchers.IO бо мережа.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        // Реєструємо токен на бекенді, якщо майстер залогінений.
        val auth = AuthStorage.get(applicationContext)
        if (auth.isLoggedIn) {
            // Assumes that when isLoggedIn is true, baseUrl and slug are both non-null. The api is
            // built here, before the coroutine, so it sits outside the try block below.
            val api = DraletraApi(auth.baseUrl!!, auth.slug!!, auth.token)
            scope.launch {
                try {
                    // Failures are swallowed, so nothing here retries a failed registration.
                    api.registerFcmToken(token)
                } catch (e: Exception) {
                    // Помилку реєстрації ігноруємо.
                }
            }
        }

        // Клієнтська сторона реєструє той самий токен окремо.
        val clientStorage = ClientStorage.get(applicationContext)
        val clientId = clientStorage.clientId
        // This check does not depend on the master login, so one device can register the same
        // token under both roles.
        if (clientId != null) {
            scope.launch {
                try {
                    // Unlike the master branch, this client is built inside the try, so
                    // construction errors are swallowed too.
                    val api = ClientApi(baseUrl = ClientStorage.BASE_URL, clientId = clientId)
                    api.registerFcmToken(token)
                } catch (e: Exception) {
                    // Помилку реєстрації ігноруємо.
                }
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val type = data["type"]

        when (type) {
            "client_booking" -> {
                val bizName = data["business_name"] ?: ""
                val date    = data["date"] ?: ""
                val time    = data["time"] ?: ""
                val purpose = data["purpose"] ?: ""
                val slug    = data["slug"] ?: ""
                // A missing or non-numeric booking_id becomes 0L rather than null.
                val bookingId = data["booking_id"]?.toLongOrNull() ?: 0L

                // Дату у форматі ISO YYYY-MM-DD зводимо до DD.MM.
                val datePretty = if (date.length == 10) {
                    "${date.takeLast(2)}.${date.drop(5).take(2)}" // DD.MM з ISO
                } else date

                val event = data["event"]
                when (event) {
                    "reminder", "reminder_soon" -> {
                        NotificationHelper.showClientReminder(
                            context = applicationContext,
                            slug = slug,
                            bookingId = bookingId,
                            businessName = bizName,
                            dateLabel = datePretty,
                            time = time,
                            purpose = purpose,
                            soon = event == "reminder_soon"
                        )
                    }
                    "moved", "cancelled", "created", "confirmed" -> {
                        // Only the length is checked. Any 10-character date is sliced as
                        // YYYY-MM-DD, so "YYYY-MM-DD" plus time "HH:MM" gives "DD.MM о HH:MM". Any
                        // other date length gives the time alone, which may be empty.
                        val whenStr = if (date.length == 10) "$datePretty о $time" else time
                        // The outer branch already limits event to these four values. The else
                        // branch only makes the when exhaustive, and it would return without
                        // showing anything.
                        val (title, text) = when (event) {
                            "confirmed" -> "✅ Запис підтверджено" to "$bizName — $whenStr"
                            "moved"     -> "⚠️ Час запису змінено" to "$bizName — новий час: $whenStr"
                            "cancelled" -> "❌ Запис скасовано" to "$bizName — $whenStr"
                            "created"   -> "📅 Запис створено" to "$bizName — $whenStr · очікуйте підтвердження"
                            else -> return
                        }
                        NotificationHelper.showClientEvent(
                            context = applicationContext,
                            title = title,
                            text = text,
                            bookingId = bookingId,
                            slug = slug,
                        )
                    }
                }
            }
            "referral_joined" -> {
                // Both a missing and a blank title or text fall back to the fixed defaults.
                val title = data["title"]?.takeIf { it.isNotBlank() } ?: "🎉 Ваш спеціаліст приєднався!"
                val text  = data["text"]?.takeIf  { it.isNotBlank() } ?: "Тепер можна бронювати онлайн"
                NotificationHelper.showReferralJoined(applicationContext, title, text)
            }
            "master_alert" -> {
                // action=eta_late → сповіщення про затримку.
                if (data["action"] == "eta_late") {
                    // eta_late is checked before cancel. Each branch returns so that the generic
                    // master alert below is not shown as well.
                    val et = data["title"]?.takeIf { it.isNotBlank() } ?: "Затримка"
                    val eb = data["text"] ?: ""
                    val edate = data["date"] ?: ""
                    val ebid = data["booking_id"]?.toLongOrNull() ?: 0L
                    val eslug = data["slug"] ?: ""
                    NotificationHelper.showClientLate(applicationContext, et, eb, edate, ebid, eslug)
                    return
                }
                // action=cancel → сповіщення про скасування.
                if (data["action"] == "cancel") {
                    val ct = data["title"]?.takeIf { it.isNotBlank() } ?: "Скасування"
                    val cb = data["text"] ?: ""
                    val cdate = data["date"] ?: ""
                    val ctime = data["time"] ?: ""
                    val cphone = data["phone"] ?: ""
                    NotificationHelper.showCancelSanction(applicationContext, ct, cb, cdate, ctime, cphone)
                    return
                }
                // This is the fallback for any other action or a missing action. A blank title is
                // replaced, but the text may stay empty.
                val title = data["title"]?.takeIf { it.isNotBlank() } ?: "booking-service.example"
                val text  = data["text"] ?: ""
                NotificationHelper.showMasterAlert(applicationContext, title, text)
            }
            "new_booking" -> {
                // Підзаголовок: дата/час, імʼя та телефон, без порожніх частин.
                val firstId = data["booking_id"]?.toLongOrNull()
                val firstDate = data["date"] ?: ""
                val firstTime = data["time"] ?: ""
                val firstName = data["name"] ?: ""
                val firstPhone = data["phone"] ?: ""
                // The date is converted to DD.MM the same way as for client bookings. " о time" is
                // appended only when the time is non-blank. A date that is not 10 characters
                // yields just the time.
                val whenStr = if (firstDate.length == 10) {
                    firstDate.takeLast(2) + "." + firstDate.drop(5).take(2) +
                        (if (firstTime.isNotBlank()) " о $firstTime" else "")
                } else firstTime
                // Blank parts are dropped before joining with " · ". If only the phone is present,
                // the subtitle is just the phone. If all three parts are blank, the subtitle is
                // null.
                val subtitle = listOf(whenStr, firstName, firstPhone)
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                    .ifBlank { null }
                // Each push counts as exactly one booking. An id of zero or below, or one that is
                // missing, is passed as null, and so is a blank date.
                NotificationHelper.showNewBookings(
                    context = applicationContext,
                    count = 1,
                    firstLine = subtitle,
                    firstBookingId = firstId?.takeIf { it > 0L },
                    firstBookingDate = firstDate.takeIf { it.isNotBlank() },
                )
                // Records the time of this notification in the master's AuthStorage, after the
                // notification has been shown.
                AuthStorage.get(applicationContext).lastNotificationCheckMs =
                    System.currentTimeMillis()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling after super.onDestroy stops any registration coroutines that are still
        // running.
        scope.cancel()
    }
}
