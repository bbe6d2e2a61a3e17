/*
 * Each test first seeds the stub server through the owner's or a verified client's API, then
 * either reads it back through a fresh SpecialistPlanRepositoryImpl or renders the plan with
 * show() and drives it by its visible texts. The Gate blocks sit between the screen and the
 * server, failing or delaying chosen requests, and are closed by use so later steps talk to the
 * server unchanged. All dates are relative to `day` (tomorrow) on the base's 09:00–18:00 week, so
 * slot lists and counts below follow from nine hourly starts per day.
 */
package com.draletra.plan

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import com.draletra.Gate
import com.draletra.PendingSanctionOpen
import com.draletra.data.api.ClientApi
import com.draletra.data.model.DayColor
import com.draletra.data.repository.SpecialistPlanRepositoryImpl
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the Plan tab's jobs rest on: slot step and span, day colours, which booking the
 *  banner and the "meeting ended" dialog pick, and the error paths. */
class PlanRulesTest : PlanTestBase() {
    /**
     * A getter, so each use builds a new repository over whatever the shared auth holds at that
     * moment, after signIn has filled it.
     */
    private val repo get() = SpecialistPlanRepositoryImpl(auth)

    /**
     * A 150-minute booking needs ceil(150/60) = 3 hourly slots, so 10:00 spans 3 and hides 11:00
     * and 12:00, while 20 minutes still takes one whole slot at 15:00. The day keeps all 9 starts
     * in totalCount, and free is 9 − 3 − 1 = 5, which leaves a partly taken day yellow.
     */
    @Test fun bookingSpansCeilOfDurationOverStepAndHidesCoveredSlots() = runBlocking {
        owner.createBooking(day.toString(), "10:00", 150, "Оля", "+380671112233", null)
        owner.createBooking(day.toString(), "15:00", 20, "Ян", "+380671112244", null)
        val s = repo.getDaySchedule(day)
        assertEquals(listOf("09:00", "10:00", "13:00", "14:00", "15:00", "16:00", "17:00"), s.slots.map { it.time.toString() })
        assertEquals(listOf(1, 3, 1, 1, 1, 1, 1), s.slots.map { it.slotSpan })
        assertEquals("Оля", s.slots[1].booking?.name)
        assertEquals(9 to 5, s.totalCount to s.freeCount)
        assertEquals(DayColor.YELLOW, s.dayColor)
    }

    /**
     * One booking per day shape: 60 minutes leaves the day partly free, 540 minutes (9 × 60) fills
     * every slot from 09:00, and blocking all nine hours closes the day without any booking. An
     * untouched day, a past day and one 40 days ahead cover the remaining colours. The last line
     * checks that the single-day schedule agrees with the month status.
     */
    @Test fun dayColourComesFromCountsAndStatus() = runBlocking {
        val full = day.plusDays(1)
        val blocked = day.plusDays(2)
        owner.createBooking(day.toString(), "10:00", 60, "Оля", "+380671112233", null)
        owner.createBooking(full.toString(), "09:00", 540, "Ян", "+380671112244", null)
        for (h in 9..17) owner.setSlotBlock(blocked.toString(), "%02d:00".format(h), true)
        fun colour(d: LocalDate) = runBlocking { repo.getDaysStatus(YearMonth.from(d))[d] }
        assertEquals(DayColor.YELLOW, colour(day))
        assertEquals(DayColor.RED, colour(full))
        assertEquals(DayColor.CLOSED, colour(blocked))
        assertEquals(DayColor.GREEN, colour(day.plusDays(3)))
        assertEquals(DayColor.PAST, colour(LocalDate.now().minusDays(1)))
        assertEquals(DayColor.BEYOND, colour(LocalDate.now().plusDays(40)))
        assertEquals(DayColor.RED, repo.getDaySchedule(full).dayColor)
    }

    /**
     * The client books the later date first, and the sleep puts more than a second between the two
     * creation times. The banner must therefore choose by creation, not by date, and must skip the
     * owner's 12:00 booking. For the ended meetings, the stranger's phone belongs to no verified
     * client and is passed over. Rating the older one, then marking the newer one as a no-show,
     * empties the choice.
     */
    @Test fun bannerPicksOldestClientBookingAndMarkPicksOldestEndedVerified() = runBlocking {
        val p = "+380502223344"
        val c = verifiedClient(p)
        val first = clientBooks(c, p, "Анна", day.plusDays(2), "10:00")
        Thread.sleep(1100)
        clientBooks(c, p, "Анна", day, "10:00")
        owner.createBooking(day.toString(), "12:00", 60, "Оля", "+380671112233", null)
        assertEquals(first, repo.getOldestUnconfirmedBooking()?.id)
        val y = LocalDate.now().minusDays(1)
        owner.createBooking(y.minusDays(1).toString(), "09:00", 60, "Незнайомий", "+380679999999", null)
        val older = owner.createBooking(y.minusDays(1).toString(), "10:00", 60, "Анна", p, null)
        val newer = owner.createBooking(y.toString(), "11:00", 60, "Анна", p, null)
        assertEquals(older, repo.getOldestUnmarkedEnded()?.id)
        owner.rateMeeting(older, 5)
        assertEquals(newer, repo.getOldestUnmarkedEnded()?.id)
        owner.markNoShow(newer)
        assertNull(repo.getOldestUnmarkedEnded())
    }

    /**
     * Two web requests for the same 10:00 both list as requests, yet the slot stays available
     * because neither holds it. Once the owner takes 10:00, confirming Ніна's request must fail
     * with the overlap error, and no no_reserve booking may end up confirmed.
     */
    @Test fun requestsHoldNoSlotAndConfirmOnATakenTimeShowsTheError() {
        webRequest("+380505556677", "Ніна", day, "10:00")
        webRequest("+380505556688", "Ольга", day, "10:00")
        val s = runBlocking { repo.getDaySchedule(day) }
        assertEquals(listOf("Ніна", "Ольга"), s.requests.map { it.name })
        assertTrue(s.slots.first { it.time.toString() == "10:00" }.available)
        runBlocking { owner.createBooking(day.toString(), "10:00", 60, "Оля", "+380671112233", null) }
        show()
        node("10:00 · Ніна").tap()
        waitUntil { inDialog("Підтвердити").assertExists(); true }
        inDialog("Підтвердити").tap()
        waitUntil { inDialog("перетинається з іншим записом", substring = true).assertExists(); true }
        assertTrue(bookings().filter { it.getBoolean("no_reserve") }.none { it.getBoolean("confirmed") })
    }

    /**
     * Люба's pending booking on `day` and the cancelled booking on day+2 give the first load
     * pending items on two days. The notification asks for day+2 before anything has loaded, and
     * after a 15-second clock jump the plan must still show day+2's cancellations rather than
     * Люба's row.
     */
    @Test fun notificationDayStaysWhileTheFirstLoadFindsPendingElsewhere() {
        val p = "+380504445566"
        val c = verifiedClient(p)
        clientBooks(c, p, "Люба", day, "17:00")
        val gone = clientBooks(c, p, "Петро", day.plusDays(2), "10:00")
        runBlocking { ClientApi(base, c).cancelBooking(slug, gone) }
        pendingSanction = PendingSanctionOpen(day.plusDays(2)) // tapped at a cold start
        show(settle = false)
        waitFor("Скасування клієнтами")
        settle()
        compose.mainClock.advanceTimeBy(15_000)
        settle()
        assertTrue(reveal("Скасування клієнтами"))
        assertTrue(!reveal("17:00 – 18:00 · Люба"))
    }

    /**
     * While writes is false the gate answers 503 to everything, so the confirm fails. Then writes
     * pass while every GET still fails, so the block succeeds but the reload after it cannot. The
     * error must stay on screen and nothing may reach the main thread's uncaught handler, which is
     * swapped for a collector and restored in finally. Afterwards the server holds no confirmed
     * booking and no cancellation.
     */
    @Test fun failedReloadsAfterConfirmBlockAndClientBlockLeaveTheErrorShown() {
        val p = "+380503334466"
        val c = verifiedClient(p)
        clientBooks(c, p, "Віра", day, "15:00")
        val gone = clientBooks(c, p, "Віра", day, "16:00")
        runBlocking { ClientApi(base, c).cancelBooking(slug, gone) }
        show() // the plan opens on the pending booking's day
        waitFor("Скасування клієнтами"); waitFor("Вільно · записати")
        var writes = false // the server fails every read, and the writes until they pass
        var reloaded = false // the block went through; the plan reloads the day next
        val crashes = mutableListOf<Throwable>() // what the app would die of
        val main = Thread.currentThread()
        val before = main.uncaughtExceptionHandler
        main.setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            Gate {
                if (writes && it.method == "DELETE") reloaded = true // the block's last write
                if (it.method == "GET" || !writes) Gate.error(503) else null
            }.use {
                node("Підтвердити").tap()
                waitFor("Помилка: HTTP 503")
                node("🔒").tap(); settle()
                writes = true
                node("Заблокувати").tap()
                waitUntil { reloaded }
                repeat(3) { settle() }
                assertTrue(reveal("Помилка: HTTP 503"))
            }
        } finally { main.uncaughtExceptionHandler = before }
        assertEquals(emptyList<Throwable>(), crashes)
        assertTrue(bookings().none { it.getBoolean("confirmed") })
        assertEquals(0, runBlocking { owner.adminBookings(day.toString()) }.getJSONArray("cancellations").length())
    }

    /**
     * The request for `day` is held 1.5 s while two arrow taps move on to `day.plusDays(1)`, whose
     * first answer lands first. Every later request for that day fails, so only a correct guard
     * keeps Оля's row of `day` from appearing when the late answer comes in.
     */
    @Test fun aLateScheduleOfADayLeftBehindDoesNotReplaceTheDayShown() {
        runBlocking { owner.createBooking(day.toString(), "10:00", 60, "Оля", "+380671112233", null) }
        show()
        var late = false
        var shown = 0 // the day shown answers once; later refreshes of it fail (they would put it right)
        Gate {
            if ("slots?date=$day" in it.requestLine) { Thread.sleep(1500); late = true }
            if ("slots?date=${day.plusDays(1)}" in it.requestLine && ++shown > 1) Gate.error() else null
        }.use {
            nextDay(); nextDay()
            waitUntil { late } // the day shown has its answer meanwhile
            settle()
            assertTrue(!reveal("10:00 – 11:00 · Оля"))
        }
    }

    /**
     * A verified client's booking that ended yesterday raises the dialog. After it is closed, both
     * the compose clock and real time move on, so any timed reload has had its chance to raise it
     * again.
     */
    @Test fun dismissedMeetingDialogIsNotShownAgain() {
        val p = "+380502223344"
        verifiedClient(p)
        runBlocking { owner.createBooking(LocalDate.now().minusDays(1).toString(), "10:00", 60, "Анна", p, null) }
        show()
        waitFor("Зустріч завершена")
        inDialog("Закрити").tap()
        compose.mainClock.advanceTimeBy(15_000)
        Thread.sleep(1500)
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("Зустріч завершена").fetchSemanticsNodes().isEmpty())
    }

    /**
     * The chosen 2-hour booking from 09:00 runs to 11:00 and overlaps Оля's 10:00–11:00. First
     * "67" fails the format check in the dialog. Then "1234567" is appended to it, so the next
     * attempt gets past the phone check and reaches the server's overlap error, and the server
     * still holds only Оля's booking.
     */
    @Test fun createBookingRejectsBadPhoneAndShowsServerError() {
        runBlocking { owner.createBooking(day.toString(), "10:00", 60, "Оля", "+380671112233", null) }
        show()
        nextDay()
        waitFor("10:00 – 11:00 · Оля")
        node("09:00") // its row in view: the first free one composed (waiting for the booking may have scrolled past it)
        node("Вільно · записати").tap()
        inDialog("2 год").tap()
        inDialog("Далі").tap()
        inDialog("Ім'я клієнта").performTextInput("Ян")
        inDialog("Телефон").performTextInput("67")
        inDialog("Записати").tap()
        waitUntil { inDialog("Телефон має бути у форматі +380XXXXXXXXX").assertExists(); true }
        inDialog("Телефон").performTextInput("1234567")
        inDialog("Записати").tap()
        waitUntil { inDialog("перетинається з іншим записом", substring = true).assertExists(); true }
        assertEquals(1, bookings().size)
    }
}
