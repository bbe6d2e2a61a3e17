/*
 * Drives ProfileScreen through ProfileUi against the stub server, then reads back through the
 * owner's API what the server actually stored. Each test gets a fresh owner from ProfileUi's
 * @Before, so settings saved in one test do not carry into the next. Tests seed state with direct
 * API calls (save, payPro, delete codes), render with show or openSchedule, act with click, field
 * and tap, and poll with until because loads and saves finish asynchronously. The tests cover
 * merging after partial saves, date overrides, form-field editing rules, PRO gating, and how load,
 * save and session failures reach the screen.
 */
package com.draletra.profile

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.test.*
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.draletra.Gate
import com.draletra.data.auth.AuthStorage
import com.draletra.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import java.time.LocalDate

/** Rules and error paths the Profile jobs rest on: settings load/merge, overrides, form-field rules, failures. */
@RunWith(AndroidJUnit4::class)
class ProfileRulesTest : ProfileUi() {
    /**
     * Three days ahead keeps the date in the future and inside the 14-day booking window that the
     * first test saves.
     */
    private val day = LocalDate.now().plusDays(3)
    /**
     * Sends a partial settings object; the first test relies on the server keeping every field
     * that is left out.
     */
    private fun save(p: JSONObject) = runBlocking { o.api.saveSettings(p) }
    /**
     * Opens all seven days with the same hours, unlike Owner.create, which opens only the first
     * five.
     */
    private fun week(start: String, end: String) = JSONObject().apply {
        listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun").forEach { put(it, JSONObject().put("open", true).put("start", start).put("end", end)) }
    }
    /**
     * Fetches the list from the server on each call, so until sees each save as soon as it lands.
     */
    private fun overrides() = o.settings().getJSONArray("date_overrides")
    /**
     * Waits for the section heading because the schedule is filled only after settings load.
     */
    private fun openSchedule() { show(); click("🗓 Графік і запис"); until { has("Графік роботи") } }

    @Test fun settingsLoadFromServerAndSaveKeepsTheRest() {
        save(JSONObject().put("weekday_schedule", week("10:00", "14:00")).put("max_booking_days", 14)
            .put("date_overrides", JSONArray().put(JSONObject().put("date", day.toString()).put("closed", false).put("start", "12:00").put("end", "15:00"))))
        openSchedule()
        // shown formats the override date as two-digit day, two-digit month, then year, as the
        // override list displays it.
        assertTrue(has("10:00") && has("14:00") && has("12:00 – 15:00") && has(shown(day)) && has("14"))
        click("20 хв")
        // Choosing "20 хв" is a save of its own, so the test polls the server rather than the
        // screen.
        until { o.settings().optInt("slot_minutes") == 20 }
        // Whatever the slot-length save sends, the name from Owner.create and the earlier schedule
        // and window must still hold.
        val s = o.settings()
        assertEquals("Студія Ліра", s.getString("business_name"))
        assertEquals("10:00", s.getJSONObject("weekday_schedule").getJSONObject("mon").getString("start"))
        assertEquals(14, s.getInt("max_booking_days"))
        val slots = runBlocking { o.api.slots(day.toString()) }.getJSONArray("slots")
        // The override replaces the 10:00–14:00 weekday hours with 12:00–15:00. With 20-minute
        // slots the starts run 12:00, 12:20 … 14:40, and 14:40 + 20 ends exactly at 15:00.
        assertEquals("12:00" to "14:40", slots.getJSONObject(0).getString("time") to slots.getJSONObject(slots.length() - 1).getString("time"))
    }

    @Test fun overrideNeedsDateAndReplacesTheSameDate() {
        openSchedule()
        assertTrue(has("Поки немає спеціальних днів"))
        // Adding is disabled until a date has been picked.
        rule.onNodeWithText("Додати").assertIsNotEnabled()
        pickDate(day); click("Додати")
        // Adding a date without touching the toggle stores a closed day, so that date's slots
        // report closed.
        until { overrides().length() == 1 && runBlocking { o.api.slots(day.toString()) }.getBoolean("closed") }
        pickDate(day)
        // Matches the only checkbox that carries no text at all; the negated empty-substring
        // matcher excludes every node with a label.
        tap(rule.onNode(role(Role.Checkbox) and !hasText("", substring = true))) // Закрито
        click("Додати")
        // Still one entry: a second override for the same date replaces the first rather than
        // being appended.
        until { overrides().let { it.length() == 1 && !it.getJSONObject(0).getBoolean("closed") } }
        assertTrue(has("09:00 – 18:00"))
        assertFalse(runBlocking { o.api.slots(day.toString()) }.getBoolean("closed"))
    }

    @Test fun formFieldsLockedReorderRequiredDeleteAndUniqueIds() {
        // Custom form fields need PRO, as the next test shows, so the month is paid first.
        o.payPro()
        openSchedule(); click("📝 Форма запису і послуги")
        until { has("Мета візиту") }
        // Locked fields are text, not editable, and say so.
        assertTrue(rule.onAllNodes(hasSetTextAction() and hasText("Ім'я")).fetchSemanticsNodes().isEmpty())
        // The two locked fields each show the always-required note.
        assertEquals(2, rule.onAllNodesWithText("завжди обов'язкове").fetchSemanticsNodes().size)
        // Adding the same name twice must still give unique ids; the second copy becomes
        // c_колір_2.
        repeat(2) { field("Назва поля").performTextReplacement("Колір"); click("Додати поле") }
        // A select without options is not added.
        field("Назва поля").performTextReplacement("Розмір"); click("Список (вибір)"); click("Додати поле")
        // The single match is the name input that still holds the text; no new row was added.
        assertEquals(1, rule.onAllNodesWithText("Розмір").fetchSemanticsNodes().size)
        // The second clickable node beside the purpose label is its up arrow, which moves purpose
        // above phone.
        tap(rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("Мета візиту")))[1]) // ↑
        tap(rule.onAllNodes(isToggleable() and hasAnySibling(hasText("показувати")))[1]) // purpose required
        tap(rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("Колір")))[3]) // delete the first
        click("Зберегти")
        until { has("Збережено") }
        val f = o.settings().getJSONArray("form_fields").let { a -> List(a.length()) { a.getJSONObject(it) } }
        // Expected order after the move and the delete: name, purpose, phone, then the surviving
        // copy.
        assertEquals(listOf("name", "purpose", "phone", "c_колір_2"), f.map { it.getString("id") })
        assertTrue(f[1].getBoolean("required") && f[0].getBoolean("locked") && f[0].getBoolean("builtin"))
    }

    @Test fun customFieldWithoutProIsRefused() {
        openSchedule(); click("📝 Форма запису і послуги")
        until { has("Мета візиту") }
        field("Назва поля").performTextReplacement("Алергії"); click("Додати поле")
        // Without PRO the add is refused with the PRO notice, and only the input keeps the name.
        until { has("Додаткові поля форми — функція ⭐ PRO", substring = true) }
        assertEquals(1, rule.onAllNodesWithText("Алергії").fetchSemanticsNodes().size)
    }

    @Test fun failedSavesRevertPauseAndShowTheError() {
        show()
        until { has("Бронювання працює") }
        runBlocking { o.api.requestDeleteCode("business_only") }
        // Reads the six-digit confirmation code from the last stub log line and deletes the
        // business, so every later save fails.
        runBlocking { o.api.confirmDelete(Regex("\\b\\d{6}\\b").find(StubServer.log().last())!!.value, "business_only") }
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.waitForIdle()
        // The failed pause toggle reverts, and the "Бронювання працює" label comes back.
        until { has("Бронювання працює") }
        click("🗓 Графік і запис"); click("60 хв")
        until { has("Бізнес не знайдено", substring = true) }
    }

    @Test fun settingsThatFailToLoadAreShownAndNeitherBlurNorFormEditorSavesBlanks() {
        save(JSONObject().put("address", "Київ, Хрещатик 1"))
        // Only GETs of /admin/settings fail while the gate is open; every other request passes.
        // use closes the gate before the final assert.
        Gate { if (it.method == "GET" && Gate.target(it).endsWith("/admin/settings")) Gate.error() else null }.use {
            show()
            click("🏢 Мій бізнес")
            until { has("Збій", substring = true) }
            field("Назва бізнесу").performClick(); field("Назва бізнесу").performTextReplacement("Нова назва")
            field("Адреса").performClick()
            rule.waitForIdle()
            // Settings never loaded, so moving focus away must not save; a blur save here would
            // overwrite the stored values with the edited name and blanks.
            assertFalse(has("Збереження…") || has("Збережено", substring = true))
            click("🗓 Графік і запис")
            // Two notices are expected: the business section's and the schedule section's own.
            until { rule.onAllNodesWithText("Збій", substring = true).fetchSemanticsNodes().size == 2 }
            assertFalse(has("Графік роботи"))
            click("📝 Форма запису і послуги")
            until { has("Збій", substring = true) && !has("Мета візиту") }
            rule.onNodeWithText("Зберегти").assertIsNotEnabled()
        }
        // The address seeded before the gate opened is unchanged.
        assertEquals("Київ, Хрещатик 1", o.settings().getString("address"))
    }

    @Test fun expiredSessionHandsOff() {
        // An unknown token makes the first load fail, and ProfileScreen must report it through
        // onSessionExpired.
        AuthStorage.get(ApplicationProvider.getApplicationContext()).token = "expired"
        show()
        until { expired > 0 }
    }
}
