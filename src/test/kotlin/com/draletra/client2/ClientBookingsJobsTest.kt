/*
 * Checks ClientBookingsScreen on its own: the future, cancelled and past booking lists, the
 * actions of an opened booking (call, arrival notice, reminder, cancel), notification settings,
 * reviews, and notices of specialist cancellations. show() composes the screen with an optional
 * booking key to open and stores what the repeat callback receives. Data is seeded through the
 * owner's DraletraApi and the client's ClientApi, and after a click most tests poll the server
 * with waitFor, because the screen saves in the background. The last three tests cover the rules
 * and error paths: past cancellations, opening by key, saved defaults and a refused mute.
 */
package com.draletra.client2

import android.content.Intent
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.draletra.data.api.ClientApi
import com.draletra.ui.client.ClientBookingsScreen
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ClientBookingsJobsTest : Client2Fx() {
    /**
     * Used both for the client and as the booking phone, which links bookings the owner creates to
     * this client.
     */
    val phone = "+380671112233"
    /**
     * Set by the repeat callback to (slug, business name, purpose); null until a repeat button is
     * clicked.
     */
    var repeat: Triple<String, String, String>? = null

    /**
     * The consumed callback is a no-op, so a given key stays in place for the whole test.
     */
    fun show(key: String? = null) = rule.setContent {
        ClientBookingsScreen(openBookingKey = key, onOpenBookingKeyConsumed = {}) { s, n, r -> repeat = Triple(s, n, r) }
    }
    /**
     * ISO date, the given number of days before today.
     */
    fun ago(days: Long) = LocalDate.now().minusDays(days).toString()
    /**
     * The i-th booking in the order the server lists them.
     */
    fun booking(api: ClientApi, i: Int = 0) = mine(api).getJSONArray("bookings").getJSONObject(i)

    @Test fun myBookingsFutureCancelledRecentHistoryAndRefresh() {
        val (slug, owner) = business("Студія Альфа", "+380501110000")
        val api = client(phone)
        book(api, slug, tomorrow, "10:00", phone)
        book(api, slug, tomorrow, "12:00", phone)
        runBlocking {
            // The owner deletes the second listed booking, which the screen then shows as
            // cancelled by the specialist.
            owner.deleteBooking(booking(api, 1).getLong("id"))
            // Two days back stays in the main list; thirty days back ends up only under the
            // history group counted "· 1".
            owner.createBooking(ago(2), "10:00", 60, "Оля", phone, "Манікюр")
            owner.createBooking(ago(30), "10:00", 60, "Оля", phone, "Педикюр")
        }
        // the automatic review prompt is tested on its own
        mine(api).getJSONArray("bookings").let { a -> (0 until a.length()).forEach { store.markReviewPrompted("$slug#${a.getJSONObject(it).getLong("id")}") } }
        show()
        waitText("$tomorrow 10:00 – 11:00 · 1 год")
        waitText("❌ Спеціаліст скасував запис"); waitText("$tomorrow · 12:00 – 13:00 · 1 год · Стрижка")
        waitText("${ago(2)} 10:00–11:00")
        click("Історія записів · 1"); waitText("${ago(30)} 10:00–11:00")
        // Index 1 is the history row's button, so the callback gets the 30-day-old Педикюр
        // booking.
        click("Повторити", i = 1); assertEquals(Triple(slug, "Студія Альфа", "Педикюр"), repeat)
        book(api, slug, LocalDate.now().plusDays(2).toString(), "15:00", phone)
        // This booking is made after the screen has loaded, so it only shows after a refresh.
        click("Оновити"); waitText("${LocalDate.now().plusDays(2)} 15:00", true)
    }

    @Test fun openBookingCallEtaRemindersAndCancel() {
        val (slug, owner) = business("Студія Альфа", "+380501110000")
        val api = client(phone)
        book(api, slug, tomorrow, "10:00", phone)
        val id = booking(api).getLong("id")
        show()
        click("Студія Альфа")
        // The card shows the ISO date YYYY-MM-DD as DD.MM.YYYY: last two characters, then
        // characters 6-7, then the first four.
        waitText("📅 " + tomorrow.takeLast(2) + "." + tomorrow.drop(5).take(2) + "." + tomorrow.take(4))
        // The call button is only checked when the server returns a business phone.
        if (booking(api).optString("business_phone").isNotBlank()) {
            rule.onNodeWithContentDescription("Зателефонувати").performClick()
            assertEquals(Intent.ACTION_DIAL, shadowOf(rule.activity).nextStartedActivity.action)
        }
        click("✅ Вчасно"); waitText("✅ Спеціаліст знає: ви будете вчасно")
        // The arrival choice is saved on the server as client_eta.
        waitFor { booking(api).optString("client_eta") == "on_time" }
        click("🕐 Запізнюсь"); click("+15 хв"); waitText("🕐 Спеціаліст знає: запізнитесь на 15 хв")
        waitFor { booking(api).optInt("client_eta_minutes") == 15 }
        // The reminder chip sets reminder_hours_before on this booking.
        click("6 год.")
        waitFor { booking(api).getInt("reminder_hours_before") == 6 }
        // Cancelling first warns that the specialist will be told.
        click("✖ Скас."); waitText("Спеціаліста буде повідомлено про скасування.")
        // The 📅 line belongs to the open booking, so its absence means the booking left the
        // screen.
        click("Все одно скасувати"); waitGone("📅", true)
        waitFor { mine(api).getJSONArray("bookings").length() == 0 }
        // The owner's cancellations list must mention the cancelled booking's id.
        assertTrue(runBlocking { owner.adminBookings() }.getJSONArray("cancellations").toString().contains("$id"))
    }

    @Test fun muteAllNotificationsAndDefaultRemindersForAllBookings() {
        val (slug, _) = business("Студія Альфа", "+380501110000")
        val api = client(phone)
        book(api, slug, tomorrow, "10:00", phone)
        show()
        waitText("Студія Альфа")
        rule.onNodeWithContentDescription("Налаштування сповіщень").performClick()
        waitText("🔔 Сповіщення увімкнені")
        // The first toggle is the master notification switch, which starts on.
        rule.onAllNodes(isToggleable())[0].assertIsOn().performClick()
        waitText("🔕 Усі сповіщення вимкнені")
        // Muting is kept in the client profile on the server.
        waitFor { runBlocking { api.getProfile() }.optBoolean("notifications_muted") }
        // The default reminder choice is applied to the existing booking too.
        click("3 год")
        waitFor { booking(api).getInt("reminder_hours_before") == 3 }
    }

    @Test fun reviewPastVisitWithStarsAndAttendance() {
        val (slug, owner) = business("Студія Альфа", "+380501110000")
        val api = client(phone)
        runBlocking { owner.createBooking(ago(1), "10:00", 60, "Оля", phone, "Манікюр") }
        show()
        // The review dialog may open by itself or wait behind a banner that opens it.
        rule.waitUntil(15_000) { has("Як усе пройшло?") || has("Оцініть запис ›") }
        if (!has("Як усе пройшло?")) click("Оцініть запис ›")
        click("Запізнився 🌙")
        rule.onNodeWithText("Запізнився 🌙").assertIsSelected()
        // Index 3 is the fourth empty star, so the review has 4 stars.
        click("☆", i = 3); click("Надіслати")
        waitText("★★★★")
        assertEquals(4, booking(api).getInt("my_stars"))
    }

    @Test fun specialistCancellationDismissedOrBusinessBlocked() {
        val (a, ownerA) = business("Альфа", "+380501110000")
        val (b, ownerB) = business("Бета", "+380501110001")
        val api = client(phone)
        book(api, a, tomorrow, "10:00", phone); book(api, b, tomorrow, "12:00", phone)
        runBlocking {
            // Each owner deletes the client's only booking at their business, giving two
            // cancellation notices.
            ownerA.deleteBooking(ownerA.adminBookings().getJSONArray("bookings").getJSONObject(0).getLong("id"))
            ownerB.deleteBooking(ownerB.adminBookings().getJSONArray("bookings").getJSONObject(0).getLong("id"))
        }
        show()
        waitText("Альфа"); waitText("Бета")
        // Dismissing one notice leaves a single cancellation on the server.
        click("Нагадати пізніше")
        waitGone("Альфа")
        assertEquals(1, mine(api).getJSONArray("cancellations").length())
        click("Заблокувати")
        // The slug is matched with its quotes, so only an exact entry in the blocked array counts.
        waitFor { runBlocking { api.businesses() }.getJSONArray("blocked").toString().contains("\"$b\"") }
    }

    // ── rules and error paths ──

    @Test fun pastCancellationsLeaveTheFutureListAndOpenKeyActions() {
        val (slug, owner) = business("Альфа", "+380501110000")
        val api = client(phone)
        runBlocking {
            // The past booking is created and then deleted by the owner, so it becomes a past
            // cancellation.
            owner.createBooking(ago(3), "10:00", 60, "Оля", phone, "Манікюр")
            owner.deleteBooking(owner.adminBookings(ago(10)).getJSONArray("bookings").getJSONObject(0).getLong("id"))
        }
        book(api, slug, tomorrow, "10:00", phone)
        // A key of the form "slug#id#cancel" opens that booking with its cancel dialog.
        show("$slug#${booking(api).getLong("id")}#cancel")
        waitText("Скасувати запис?")
        // Cancellations of past visits are not shown among future bookings.
        assertTrue(!has("❌ Спеціаліст скасував запис"))
        // Declining keeps the booking open, and its late options start at +5 minutes.
        click("Ні"); click("🕐 Запізнюсь"); waitText("+5 хв")
    }

    @Test fun globalRemindersStartFromSavedDefaults() {
        val api = client(phone)
        // Defaults are saved on the server before the screen loads them.
        runBlocking { api.reminderDefaults("", 4, true) }
        show()
        rule.onNodeWithContentDescription("Налаштування сповіщень").performClick()
        // the dialog opens before the saved defaults arrive ("вимкнено" is also the hours chip's label)
        rule.waitUntil(15_000) { runCatching { rule.onNodeWithText("4 год").assertIsSelected() }.isSuccess }
        assertEquals(2, rule.onAllNodesWithText("вимкнено").fetchSemanticsNodes().size) // the day reminder is off too
    }

    @Test fun muteThatTheServerRefusesFlipsBack() {
        // The server knows no such client, so the mute request is refused.
        store.clientId = "no-such-client"
        show()
        rule.onNodeWithContentDescription("Налаштування сповіщень").performClick()
        rule.onAllNodes(isToggleable())[0].performClick()
        // The switch goes back to on after the refusal.
        waitText("🔔 Сповіщення увімкнені")
        rule.onAllNodes(isToggleable())[0].assertIsOn()
    }
}
