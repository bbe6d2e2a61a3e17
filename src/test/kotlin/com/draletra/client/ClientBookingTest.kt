/*
 * Robolectric Compose tests of the client's booking flow against a test server, using helpers and
 * state inherited from ClientFx. Each test creates a business, often registering it with the
 * client and sometimes adding bookings through the owner's API. It then drives the UI, or calls
 * submit or loadMonth directly. Outcomes are checked by reading the owner's bookings for the
 * chosen day back from the server.
 */
package com.draletra.client

import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.draletra.Gate
import com.draletra.data.api.ClientApi
import com.draletra.data.api.DraletraApi
import com.draletra.data.model.DayColor
import com.draletra.ui.client.FieldDef
import com.draletra.ui.client.loadMonth
import com.draletra.ui.client.submit
import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ClientBookingTest : ClientFx() {
    /**
     * JUnit creates a fresh instance for each test, so every test books on the day after its own
     * run date.
     */
    private val day = LocalDate.now().plusDays(1)
    /**
     * Name and phone are required and purpose is optional; the tests expect " *" labels and "fill
     * in the field" errors only for fields passed true.
     */
    private fun std() = form(Triple("name", "Ім'я", true), Triple("phone", "Телефон", true), Triple("purpose", "Мета", false))
    /**
     * The bookings are fetched fresh on each call, so repeated calls see the server's current
     * state.
     */
    private fun booked(owner: DraletraApi) = runBlocking { owner.adminBookings(day.toString()) }.getJSONArray("bookings")

    /** My business [name]: open it, go to tomorrow and pick [time]. */
    private fun pick(slug: String, name: String, time: String) {
        // The business has to be in the client's list before the UI can show it by name.
        runBlocking { client().addBusiness(slug) }
        show(); click(name); nextDay(); click(time)
    }

    @Test fun bookSlotThenDoneOpensBookingsWithIt() {
        val (a, owner) = business("Альфа", "+380501110000", std().put("address", "Київ")
            .put("service_presets", JSONArray().put(JSONObject().put("name", "Манікюр").put("minutes", 60))))
        runBlocking { owner.createBooking(day.toString(), "10:00", 60, "Інший", "+380509999999", "Фарбування") }
        runBlocking { client().addBusiness(a) }
        show(); click("Альфа"); waitText("📍 Київ")
        nextDay(); waitText("11:00")
        // The 60-minute booking at 10:00 made above takes that slot, so it must be disabled while
        // 11:00 stays free.
        rule.onNodeWithText("10:00").assertIsNotEnabled()
        click("11:00")
        rule.onNodeWithText("Ім'я *").performTextInput("Оля")
        // Only the nine local digits are typed; the check below expects "+380671234567", both
        // stored and sent to the server.
        rule.onNodeWithText("Телефон *").performTextInput("671234567")
        waitText("Манікюр · 60 хв"); waitText("Фарбування")
        click("Записатись", true); waitText("Запис створено!")
        assertEquals("+380671234567", store.phone); assertEquals("Оля", store.name)
        click("Готово"); waitText("11:00", true)
        assertTrue(has("Бронювання"))
        // Because of single(), exactly one of tomorrow's bookings must be at 11:00.
        val b = (0 until booked(owner).length()).map { booked(owner).getJSONObject(it) }.single { it.getString("time") == "11:00" }
        assertEquals("+380671234567", b.getString("phone"))
    }

    @Test fun lateSlotsOfADayLeftBehindDoNotReplaceTheDayShown() {
        val (a, owner) = business("Альфа", "+380501110000")
        runBlocking { owner.createBooking(day.toString(), "10:00", 60, "Інший", "+380509999999", null); client().addBusiness(a) }
        var late = false // tomorrow's slots answer late, after the day after tomorrow's
        // Only tomorrow's slots request matches and is held for 1.5 s. The next ▶ moves to the day
        // after, whose slots therefore answer first. late turns true just before the held request
        // is forwarded, so its reply still arrives afterwards.
        Gate { if ("/slots?date=$day" in it.requestLine) { Thread.sleep(1500); late = true }; null }.use {
            show(); click("Альфа"); nextDay()
            rule.onAllNodesWithText("▶")[1].performClick()
            // Waits until the held request has been released and some 10:00 is shown.
            rule.waitUntil(15_000) { has("10:00") && late }
            // The pause and idle wait let tomorrow's stale reply reach the UI. If it replaced the
            // shown day, tomorrow's booked 10:00 would appear disabled and the assertion below
            // would fail.
            Thread.sleep(500); rule.waitForIdle()
            rule.onNodeWithText("10:00").assertIsEnabled()
        }
    }

    @Test fun fieldHiddenByOwnerIsNotShownUntilShownAgain() {
        // The field is required but disabled. Enabled false must hide it, and a required field
        // that is hidden must not block booking.
        fun wish(on: Boolean) = JSONObject().put("form_fields", JSONArray().put(JSONObject().put("id", "c_wish")
            .put("label", "Побажання").put("type", "text").put("icon", "💬").put("required", true).put("enabled", on)))
        val (a, owner) = business("Альфа", "+380501110000", wish(false))
        pick(a, "Альфа", "11:00")
        waitText("📝 Мета візиту"); assertTrue(!has("Побажання", true))
        runBlocking { owner.saveSettings(wish(true)) }
        // Leaving and reopening the business loads the form again, so the re-enabled field must
        // now appear.
        click("←"); click("Альфа"); nextDay(); click("11:00")
        waitText("💬 Побажання", true)
    }

    @Test fun callSpecialist() {
        val (a, _) = business("Альфа", "+380501110000")
        runBlocking { client().addBusiness(a) }
        show(); click("Альфа"); click("📞")
        // Robolectric records the started intent without launching anything. The dial URI carries
        // the business phone exactly as registered.
        val i = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, i.action); assertEquals("tel:+380501110000", i.dataString)
    }

    @Test fun pausedBusinessShowsItsMessage() {
        val (a, _) = business("Альфа", "+380501110000",
            JSONObject().put("bookings_paused", true).put("pause_message", "У відпустці до понеділка"))
        runBlocking { client().addBusiness(a) }
        show(); click("Альфа"); waitText("⏸ У відпустці до понеділка")
        assertTrue(!has("Записатись", true))
    }

    /**
     * performTextInput appends, so "12345" and then "6789" give "123456789", the same nine-digit
     * shape accepted above. The second attempt therefore fails only on the required purpose.
     */
    @Test fun badPhoneAndMissingRequiredFieldBookNothing() {
        val (a, owner) = business("Альфа", "+380501110000", form(Triple("phone", "Телефон", true), Triple("purpose", "Мета", true)))
        pick(a, "Альфа", "11:00")
        rule.onNodeWithText("Телефон *").performTextInput("12345")
        click("Записатись", true); waitText("Телефон має бути у форматі +380XXXXXXXXX")
        rule.onNodeWithText("Телефон *", true).performTextInput("6789")
        click("Записатись", true); waitText("Заповніть поле: Мета")
        assertEquals(0, booked(owner).length())
    }

    @Test fun takenSlotShowsServerErrorAndBooksNothing() {
        val (a, owner) = business("Альфа", "+380501110000")
        store.name = "Оля"; store.phone = "+380671234567"
        pick(a, "Альфа", "11:00")
        val other = ClientApi(base)
        // Another client takes 11:00 after the form is open. A third booking attempt for the same
        // slot is made only to capture the server's error text, which the UI must then show
        // verbatim.
        runBlocking { other.book(a, day.toString(), "11:00", mapOf("name" to "Інший", "phone" to "+380509999999")) }
        val err = runCatching { runBlocking { other.book(a, day.toString(), "11:00", mapOf("name" to "Третій", "phone" to "+380508888888")) } }.exceptionOrNull()!!.message!!
        click("Записатись", true); waitText(err)
        assertEquals("+380509999999", booked(owner).getJSONObject(0).getString("phone"))
        assertEquals(1, booked(owner).length())
    }

    @Test fun storedNameAndPhoneAreNotAsked() {
        val (a, owner) = business("Альфа", "+380501110000")
        store.name = "Оля"; store.phone = "+380671234567"
        pick(a, "Альфа", "11:00")
        // With both values stored, the name and phone fields are not shown, yet the booking below
        // carries them.
        waitText("📝 Мета візиту"); assertTrue(!has("👤 Ім'я *") && !has("📞 Телефон *"))
        click("Записатись", true); waitText("Запис створено!")
        val b = booked(owner).getJSONObject(0)
        assertEquals("+380671234567", b.getString("phone")); assertEquals("Оля", b.getString("name"))
    }

    @Test fun formWithoutPhoneFieldBooksWithStoredPhone() {
        val (a, owner) = business("Альфа", "+380501110000")
        store.phone = "+380671234567"
        val vals = mutableStateMapOf<String, String>().apply { put("name", "Оля") }
        // The "-" value means the error callback was never called. Because the wait only ends on
        // success or a real error, the null check below also requires submit to have reported a
        // null error.
        var err: String? = "-"; var ok = false
        // The form's only field is name, so the phone must come from the store.
        // Dispatchers.Unconfined starts the coroutine on the calling thread.
        submit(CoroutineScope(Dispatchers.Unconfined), ClientApi(base), store, a, { day }, { "11:00" },
            listOf(FieldDef("name", "Ім'я", "text", true, "", emptyList())), vals, { err = it }, {}, { ok = true })
        rule.waitUntil(15_000) { ok || (err != null && err != "-") }
        assertEquals(null, err)
        assertEquals("+380671234567", booked(owner).getJSONObject(0).getString("phone"))
    }

    @Test fun monthColoursFromPublicDays() {
        val (a, owner) = business("Альфа", "+380501110000")
        runBlocking { owner.createBooking(day.toString(), "10:00", 60, "Інший", "+380509999999", null) }
        val st = mutableStateOf<Map<LocalDate, DayColor>>(emptyMap())
        val m = YearMonth.from(day)
        // Tomorrow has one booking and is expected as YELLOW. The day after is expected as GREEN
        // and two days back as PAST, but each is checked only when it falls in the same month, so
        // month boundaries do not break the test.
        runBlocking { loadMonth(DraletraApi(base, a), false, st, m) }
        assertEquals(DayColor.YELLOW, st.value[day])
        if (YearMonth.from(day.plusDays(1)) == m) assertEquals(DayColor.GREEN, st.value[day.plusDays(1)])
        if (YearMonth.from(day.minusDays(2)) == m) assertEquals(DayColor.PAST, st.value[day.minusDays(2)])
        // Reloaded with the flag set to true, the same month must show tomorrow as CLOSED.
        runBlocking { loadMonth(DraletraApi(base, a), true, st, m) }
        assertEquals(DayColor.CLOSED, st.value[day])
    }
}
