/*
 * Compose tests for the plan tab's jobs through SpecialistDailyPlanScreen, built on PlanTestBase,
 * which supplies the owner's API, the day under test and the tap and wait helpers. Each test first
 * seeds bookings, web requests, verified clients, cancellations or settings on the server, then
 * shows the screen and drives it with taps. Outcomes are read back from the server through
 * bookings() or owner calls, not only from the screen. Changes made on the server after the screen
 * is shown are picked up by advancing the compose main clock by 15 seconds. Deep links are
 * simulated by setting pendingSanction, pendingHighlight and pendingBooking while the screen is
 * shown.
 */
package com.draletra.plan

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.draletra.PendingBookingOpen
import com.draletra.PendingSanctionOpen
import com.draletra.data.api.ClientApi
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** One test per job of the Plan tab (issue 5), through SpecialistDailyPlanScreen. */
class PlanJobsTest : PlanTestBase() {
    private fun dialed(): String? {
        // nextStartedActivity removes the intent from Robolectric's queue, so each call sees a new
        // start or null.
        val i = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        // Only a dial intent counts; any other started activity gives null.
        return if (i?.action == Intent.ACTION_DIAL) i.data.toString() else null
    }

    private fun customField() = runBlocking {
        // Adds one enabled custom text field with id c_car; bookings store its value under
        // extras.c_car.
        owner.saveSettings(JSONObject().put("form_fields", JSONArray().put(JSONObject().put("id", "c_car")
            .put("label", "Авто").put("type", "text").put("enabled", true).put("builtin", false))))
    }

    @Test fun job1_dayCalendarSlotsSpanHeaderAndLiveRefresh() {
        // A 90-minute booking at 10:00 runs until 11:30.
        runBlocking { owner.createBooking(day.toString(), "10:00", 90, "Оля", "+380671112233", "стрижка") }
        show()
        waitFor("Студія Лана")
        nextDay()
        waitFor("10:00 – 11:30 · Оля")
        // 90 min at a 60-min step spans two slots: 11:00 sits under the booking
        assertTrue(!reveal("11:00"))
        // With the booking ending at 11:30, 12:00 is the next free slot start that shows.
        assertTrue(reveal("12:00"))
        // Leaving the day and coming back checks that the booking is loaded again for that day.
        dayArrow("◀")
        waitFor("Оля", gone = true)
        nextDay()
        waitFor("Оля")
        // This booking is made on the server after the screen is shown.
        runBlocking { owner.createBooking(day.toString(), "15:00", 60, "Марко", "+380671112244", null) }
        // Advancing 15 seconds runs the screen's refresh, which must show the booking made after
        // start.
        compose.mainClock.advanceTimeBy(15_000)
        waitFor("15:00 – 16:00 · Марко")
    }

    @Test fun job2_pendingBannerCallConfirmCancelOpen() {
        val ids = listOf("+380501112233" to "Ірина", "+380501112234" to "Богдан", "+380501112235" to "Віктор")
            .mapIndexed { i, (p, n) -> Thread.sleep(if (i > 0) 1100 else 0); clientBooks(verifiedClient(p), p, n, day, "1${i + 1}:00") }
        show()
        waitFor("Новий запис чекає підтвердження")
        waitFor("Ірина")
        node("📞").tap()
        // The phone button dials the first pending client's number.
        assertEquals("tel:+380501112233", dialed())
        node("Підтвердити").tap()
        // Confirming the first booking sets confirmed on the server, and the banner moves on to
        // the second.
        waitUntil { bookings().first { it.getLong("id") == ids[0] }.getBoolean("confirmed") }
        waitUntil { node("Новий запис чекає").assertTextContains("Богдан", substring = true); true }
        node("Відхилити").tap()
        waitFor("Богдан", gone = true)
        // Rejecting deletes the booking on the server, not just from the banner.
        assertTrue(bookings().none { it.getLong("id") == ids[1] })
        waitUntil { node("Новий запис чекає").assertTextContains("Віктор", substring = true); true }
        // Tapping the banner opens the detail dialog of the last pending booking.
        node("Новий запис чекає").tap()
        waitUntil { inDialog("Віктор").assertExists(); true }
        inDialog("Чекає підтвердження").assertExists()
        inDialog("Підтвердити").tap() // the detail's save on an unconfirmed booking confirms it
        waitUntil { bookings().first { it.getLong("id") == ids[2] }.getBoolean("confirmed") }
    }

    @Test fun job3_dayRequestsListedOpenedAndConfirmed() {
        // The request returns the booking id used for the server check.
        val id = webRequest("+380505556677", "Ніна", day, "10:00")
        show()
        waitFor("Запити на бронювання")
        node("10:00 · Ніна").tap()
        waitUntil { inDialog("Чекає підтвердження").assertExists(); true }
        inDialog("Підтвердити").tap()
        waitUntil { bookings().first { it.getLong("id") == id }.getBoolean("confirmed") }
        // Once confirmed, the request leaves the request list and shows as a booking with its time
        // range.
        waitFor("Запити на бронювання", gone = true)
        waitFor("10:00 – 11:00 · Ніна")
    }

    @Test fun job4_detailEditsDateTimeDurationPurposeFields() {
        customField()
        // The target stays in the day's month so the date picker can select it without changing
        // months.
        val target = day.plusDays(1).takeIf { it.month == day.month } ?: day.minusDays(1)
        runBlocking { owner.createBooking(day.toString(), "10:00", 60, "Оля", "+380671112233", "стрижка") }
        show()
        nextDay()
        waitFor("10:00 – 11:00 · Оля")
        node("10:00 – 11:00 · Оля").tap()
        waitFor("Зберегти зміни")
        inDialog("стрижка").performTextReplacement("фарбування")
        compose.onNode(hasText("Авто") and hasAnyAncestor(isDialog())).performTextInput("BMW")
        // The 2-hour chip sets the duration to 120 minutes.
        inDialog("2 год").tap()
        inDialog("10:00").tap()
        // The new start time is chosen from the time menu's popup.
        compose.onNode(hasText("14:00") and hasAnyAncestor(isPopup())).tap()
        inDialog("Змінити").tap()
        waitUntil { inDialog("Обрати").assertExists(); true }
        // The picker's day is matched by clickable text containing day and year, and onFirst takes
        // the first of several matches.
        compose.onAllNodes(hasText("${target.dayOfMonth}, ${target.year}", substring = true) and hasClickAction()).onFirst().tap()
        inDialog("Обрати").tap()
        inDialog("Зберегти зміни").tap()
        // One save must carry every change: date, time, duration, purpose and the custom field.
        waitUntil {
            val b = bookings().first { it.getString("name") == "Оля" }
            b.getString("date") == target.toString() && b.getString("time") == "14:00" && b.getInt("duration_minutes") == 120 &&
                b.getString("purpose") == "фарбування" && b.getJSONObject("extras").optString("c_car") == "BMW"
        }
    }

    @Test fun job4_detailCallsAndCancelsBooking() {
        runBlocking { owner.createBooking(day.toString(), "10:00", 60, "Оля", "+380671112233", null) }
        show()
        nextDay()
        waitFor("10:00 – 11:00 · Оля")
        node("10:00 – 11:00 · Оля").tap()
        inDialog("📞  Подзвонити").tap()
        assertEquals("tel:+380671112233", dialed())
        // Cancelling from the detail removes the booking on the server.
        inDialog("✕  Скасувати").tap()
        waitFor("Оля", gone = true)
        assertTrue(bookings().isEmpty())
    }

    @Test fun job5_createBookingOnFreeSlotWithSuggestionsPresetAndFields() {
        customField()
        runBlocking {
            // The preset tapped later in the form sets the purpose checked at the end.
            owner.saveSettings(JSONObject().put("service_presets", JSONArray().put(JSONObject().put("name", "Стрижка").put("minutes", 300))))
            // The earlier booking gives the name field something to suggest, with its phone.
            owner.createBooking(day.toString(), "15:00", 60, "Ірина Коваль", "+380671234567", null)
        }
        show()
        nextDay()
        waitFor("15:00 – 16:00 · Ірина Коваль") // the next day's slots are in (today's may still show just after the arrow)
        node("09:00") // its row in view: the first free one composed (waiting for the booking may have scrolled past it)
        // The first free row's action starts a new booking at 09:00.
        node("Вільно · записати").tap()
        waitFor("Новий запис на 09:00")
        // Two hours from 09:00 makes the booking run until 11:00.
        inDialog("2 год").tap()
        inDialog("Далі").tap()
        inDialog("Ім'я клієнта").performTextInput("Ір")
        waitUntil { inDialog("+380671234567").assertExists(); true }
        // Picking the suggestion fills the phone of the earlier client.
        inDialog("+380671234567").tap()
        waitUntil { inDialog("Стрижка").assertExists(); true }
        inDialog("Стрижка").tap()
        inDialog("Авто").performTextInput("BMW")
        inDialog("Записати").tap()
        waitFor("09:00 – 11:00 · Ірина Коваль")
        val b = bookings().first { it.getString("time") == "09:00" }
        assertEquals("+380671234567", b.getString("phone"))
        assertEquals("Стрижка — 300 грн", b.getString("purpose"))
        assertEquals("BMW", b.getJSONObject("extras").getString("c_car"))
    }

    @Test fun job6_rateClearAndNoShow() {
        val p = "+380502223344"
        verifiedClient(p)
        // Both bookings lie two days back, so they are finished and wait for a rating.
        val y = day.minusDays(2)
        runBlocking {
            owner.createBooking(y.toString(), "10:00", 60, "Анна", p, "манікюр")
            owner.createBooking(y.toString(), "12:00", 60, "Анна", p, "педикюр")
        }
        show()
        waitFor("Зустріч завершена")
        waitFor("манікюр")
        // Tapping the outline star at match index 3 stores client_stars 4.
        inDialog("☆", 3).tap()
        waitUntil { bookings().first { it.getString("time") == "10:00" }.getInt("client_stars") == 4 }
        // The refresh moves the rating card on to the next unrated booking.
        compose.mainClock.advanceTimeBy(15_000)
        waitFor("Анна · педикюр")
        settle()
        dayArrow("◀")
        inDialog("Не прийшов").tap()
        // Marking a no-show sets client_mark on the server.
        waitUntil { bookings().first { it.getString("time") == "12:00" }.getString("client_mark") == "no_show" }
        node("10:00 – 11:00 · Анна").tap()
        waitFor("Оцініть зустріч")
        // Tapping the filled star at the same index again clears the rating to 0.
        inDialog("★", 3).tap()
        waitUntil { bookings().first { it.getString("time") == "10:00" }.getInt("client_stars") == 0 }
    }

    @Test fun job7_blockAndUnblockFreeSlot() {
        show()
        nextDay()
        waitFor("Вільно · записати")
        node("🔒").tap()
        waitFor("🔒 Заблоковано")
        // Counts the day's slots that are marked inactive on the server.
        val blocked = { runBlocking { owner.slots(day.toString(), true).getJSONArray("slots") }.let { a -> (0 until a.length()).count { a.getJSONObject(it).getBoolean("inactive") } } }
        waitUntil { blocked() == 1 }
        node("Розблокувати").tap()
        waitUntil { blocked() == 0 }
        waitFor("Заблоковано", gone = true)
    }

    @Test fun job8_cancellationsDismissOrBlockClient() {
        listOf("+380503334455" to "Петро", "+380503334466" to "Віра").forEachIndexed { i, (p, n) ->
            val c = verifiedClient(p)
            // The two bookings are at 15:00 and 16:00, and each is then cancelled by its client.
            val id = clientBooks(c, p, n, day, "1${5 + i}:00")
            runBlocking { ClientApi(base, c).cancelBooking(slug, id) }
        }
        show()
        nextDay()
        waitFor("Скасування клієнтами")
        // Counts the cancellations the server still lists for the day.
        val left = { runBlocking { owner.adminBookings(day.toString()).getJSONArray("cancellations").length() } }
        // Dismissing takes the first entry off the list.
        node("Прибрати").tap()
        waitUntil { left() == 1 }
        waitFor("Петро", gone = true)
        node("Заблокувати").tap()
        waitUntil { left() == 0 }
        waitFor("Скасування клієнтами", gone = true)
        val c = runBlocking { owner.adminClients().getJSONArray("clients") }
        // Blocking sets the second client's booking_status to blocked on the server.
        assertEquals("blocked", List(c.length()) { c.getJSONObject(it) }.first { it.getString("phone") == "+380503334466" }.getString("booking_status"))
    }

    @Test fun job9_pauseResumeAndLogout() {
        show()
        waitFor("Студія Лана")
        // The settings menu is reopened before each item.
        val menu = { compose.onNodeWithContentDescription("Налаштування").tap() }
        menu()
        // The pause item is only tapped once it is enabled.
        waitUntil { compose.onNodeWithText("⏸ Призупинити записи").assertIsEnabled(); true }
        node("⏸ Призупинити записи").tap()
        waitFor("● Запис призупинено")
        // Pausing sets bookings_paused on the server.
        assertTrue(runBlocking { owner.adminSettings().getBoolean("bookings_paused") })
        menu()
        node("▶ Відновити записи").tap()
        waitFor("● Запис призупинено", gone = true)
        menu()
        node("Вийти").tap()
        // Logging out from the menu must set loggedOut.
        waitUntil { loggedOut }
    }

    @Test fun job10_deepLinksSanctionHighlightBooking() {
        val p1 = "+380504445566"
        val c1 = verifiedClient(p1)
        // A client's cancellation two days ahead gives the sanction link a date to open.
        val gone = clientBooks(c1, p1, "Петро", day.plusDays(2), "10:00")
        runBlocking { ClientApi(base, c1).cancelBooking(slug, gone) }
        val p2 = "+380504445577"
        val c2 = verifiedClient(p2)
        val late = clientBooks(c2, p2, "Люба", day, "17:00")
        // A late eta of 10 minutes gives the highlight link a visible note.
        runBlocking { ClientApi(base, c2).setEta(slug, late, "late", 10) }
        show()
        waitFor("Новий запис чекає")
        Thread.sleep(500)
        // Setting pendingSanction to the cancellation's date brings up that day's cancellations
        // section.
        pendingSanction = PendingSanctionOpen(day.plusDays(2))
        waitFor("Скасування клієнтами")
        // The highlight link must show the late note on the booking.
        pendingHighlight = PendingBookingOpen(day, late)
        waitUntil { compose.onNodeWithText("Запізнюється на 10 хв", substring = true).assertIsDisplayed(); true }
        // The booking link must open the booking's detail dialog.
        pendingBooking = PendingBookingOpen(day, late)
        waitUntil { inDialog("Люба").assertExists(); true }
    }

    @Test fun job11_unauthorizedSignsOut() {
        // A token the server does not accept must end in the expired state once the screen loads.
        auth.token = "wrong"
        show(settle = false)
        waitUntil { expired }
    }
}
