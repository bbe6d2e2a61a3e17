/*
 * Checks the rules NotificationHelper applies to each push payload: which title, text and big text
 * a client booking event produces, and how ISO and non-ISO dates are shown. It also checks which
 * payloads post nothing, how notification ids derive from booking ids, and the PendingIntent
 * request-code bands. Those bands matter because two PendingIntents with the same request code and
 * an equal intent share one entry, so one tap's extras could replace another's. `booking` builds a
 * client_booking payload whose event, id and date can be overridden, and each test delivers
 * payloads and reads the notifications back by id. The last two tests cover a failing on-time
 * answer, and the poll and token paths when nobody is logged in or the token is rejected.
 */
package com.draletra.notifications

import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import com.draletra.clients.Owner
import com.draletra.data.auth.AuthStorage
import com.draletra.data.auth.ClientStorage
import com.draletra.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on: push type → notification and extras, request-code bands, reminder ids. */
@RunWith(AndroidJUnit4::class)
class NotificationRulesTest : NotifFx() {

    /**
     * With the default id 42 the event notification is 3042 and the reminder is 5042; the ISO date
     * 2030-03-05 is shown as 05.03.
     */
    private fun booking(event: String, id: String = "42", date: String = "2030-03-05") = mapOf(
        "type" to "client_booking", "event" to event, "business_name" to "Салон", "date" to date,
        "time" to "10:00", "purpose" to "Манікюр", "slug" to "salon", "booking_id" to id)

    @Test fun clientBookingEventsAndReminders() {
        // All three events share id 3042, so each delivery replaces the one before and the loop
        // checks them in turn.
        for ((ev, t, b) in listOf(
            Triple("confirmed", "✅ Запис підтверджено", "Салон — 05.03 о 10:00"),
            Triple("moved", "⚠️ Час запису змінено", "Салон — новий час: 05.03 о 10:00"),
            Triple("cancelled", "❌ Запис скасовано", "Салон — 05.03 о 10:00"),
        )) {
            deliver(booking(ev))
            assertEquals(t, title(nm.getNotification(3042))); assertEquals(b, text(nm.getNotification(3042)))
        }
        // Only the last one posted (cancelled) is checked for extras; savedIntent is the intent
        // wrapped by its PendingIntent.
        val x = shadowOf(nm.getNotification(3042).contentIntent).savedIntent
        assertEquals("client", x.getStringExtra(NotificationHelper.EXTRA_OPEN_MODE))
        assertEquals(42L, x.getLongExtra(NotificationHelper.EXTRA_CLIENT_BOOKING_ID, -1))
        assertEquals("salon", x.getStringExtra(NotificationHelper.EXTRA_CLIENT_BOOKING_SLUG))

        deliver(booking("created", date = "завтра"))           // a date that is not ISO: the time alone
        assertEquals("Салон — 10:00 · очікуйте підтвердження", text(nm.getNotification(3042)))

        // Booking 12345 gives reminder id 5000 + 12345 % 1000 = 5345.
        deliver(booking("reminder_soon", "12345"))
        val r = nm.getNotification(5345)
        assertEquals("⏰ Скоро запис", title(r))
        assertEquals("Салон · 05.03 о 10:00", text(r))
        // The big text puts the business, the date with time, and the purpose on separate lines.
        assertEquals("Салон\n📅 05.03 о 10:00\n📝 Манікюр", r.extras.getCharSequence("android.bigText").toString())

        // Earlier notifications are cleared first, so the empty check covers only the viewed
        // event, the unknown type and the payload with no type.
        manager.cancelAll()
        deliver(booking("viewed")); deliver(mapOf("type" to "unknown")); deliver(mapOf("event" to "created"))
        assertTrue(nm.allNotifications.isEmpty())
    }

    @Test fun newBookingPushText() {
        // The cursor is reset so the test can see that a new_booking push moves it forward, just
        // as the poll does.
        AuthStorage.get(ctx).lastNotificationCheckMs = 0L
        deliver(mapOf("type" to "new_booking", "booking_id" to "7", "date" to "2030-03-05", "time" to "10:00", "name" to "Оля", "phone" to ""))
        val n = nm.getNotification(NotificationHelper.NOTIF_NEW_BOOKINGS)
        // An empty phone is left out of the text.
        assertEquals("05.03 о 10:00 · Оля", text(n))
        assertTrue(AuthStorage.get(ctx).lastNotificationCheckMs > 0)
        deliver(mapOf("type" to "new_booking"))
        // With no booking fields the text falls back to a generic line.
        assertEquals("Відкрити план на день", text(nm.getNotification(NotificationHelper.NOTIF_NEW_BOOKINGS)))
    }

    @Test fun requestCodeBandsKeepEachTapsExtras() {
        deliver(booking("confirmed", "5"))                                      // 3005
        // Booking id 3005 here equals the client event's notification id 3005, which is the clash
        // the request-code bands must survive.
        deliver(mapOf("type" to "new_booking", "booking_id" to "3005", "date" to "2030-03-05"))
        deliver(booking("reminder", "12345"))                                   // 5345
        deliver(mapOf("type" to "master_alert", "action" to "eta_late", "booking_id" to "12345", "date" to "2030-03-05"))
        deliver(mapOf("type" to "master_alert", "action" to "cancel", "date" to "2030-03-05", "time" to "10:00", "phone" to "+380671234567"))
        deliver(mapOf("type" to "master_alert", "title" to " ")); deliver(mapOf("type" to "referral_joined"))
        fun code(id: Int) = shadowOf(nm.getNotification(id).contentIntent).requestCode
        // The reminder for booking 12345 uses notification 5345 and content request code 5345 × 10
        // = 53450; the late alert keeps 8345 and the generic alert 1002 uses code 4000.
        assertEquals(3005, code(3005)); assertEquals(1001, code(1001)); assertEquals(53450, code(5345))
        assertEquals(8345, code(8345)); assertEquals(4000, code(1002)); assertEquals(4200, code(4200))
        // A blank title is replaced by a fixed default title.
        assertEquals("booking-service.example", title(nm.getNotification(1002)))
        val sanction = nm.allNotifications.single { title(it) == "Скасування" }
        // The code of the cancel alert is only checked to lie in 7000..7999.
        assertTrue(shadowOf(sanction.contentIntent).requestCode in 7000..7999)
        // Action codes are 53450 plus 3, 1 and 2, in the order on-time, late, cancel.
        assertEquals(listOf(53453, 53451, 53452), nm.getNotification(5345).actions.map { shadowOf(it.actionIntent).requestCode })
        // the client event's tap still carries its own booking, not the new booking's
        val x = shadowOf(nm.getNotification(3005).contentIntent).savedIntent
        assertEquals(5L, x.getLongExtra(NotificationHelper.EXTRA_CLIENT_BOOKING_ID, -1))
        assertEquals(3005L, shadowOf(nm.getNotification(1001).contentIntent).savedIntent.getLongExtra(NotificationHelper.EXTRA_BOOKING_ID, -1))
        // reminder ids: the last three digits of the booking id in 5000..5999
        assertEquals(5000, NotificationHelper.reminderNotifId(3000)); assertEquals(5999, NotificationHelper.reminderNotifId(999))
    }

    @Test fun onTimeThatFailsShowsARetryHint() {
        // A client id the server does not know makes the on-time request fail.
        ClientStorage.get(ctx).clientId = "nobody"
        deliver(booking("reminder"))
        nm.getNotification(5042).actions[0].actionIntent.send()
        // On failure the same reminder id is reposted with a retry hint instead of the
        // confirmation.
        waitFor { text(nm.getNotification(5042)) == "Не вдалося надіслати. Відкрийте додаток і спробуйте ще раз." }
    }

    @Test fun pollAndTokenWhenLoggedOutOrRejected() {
        svc().onNewToken("nobody-here")                 // no owner, no client: nothing is sent
        assertEquals(WorkInfo.State.SUCCEEDED, poll())  // logged out: nothing to do
        assertTrue(nm.allNotifications.isEmpty())
        val o = Owner()
        o.auth.token = "wrong"; o.auth.lastNotificationCheckMs = 5L
        assertEquals(WorkInfo.State.ENQUEUED, poll())   // rejected: retried later, the cursor stays
        assertEquals(5L, o.auth.lastNotificationCheckMs)
        // A rejected poll posts no new-booking notification.
        assertNull(nm.getNotification(NotificationHelper.NOTIF_NEW_BOOKINGS))
    }
}
