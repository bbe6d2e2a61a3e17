/*
 * Drives the client scaffold through its main jobs: registering on first launch and retrying after
 * a failure, the grouped list of added businesses, adding a business by typed link or scanned QR
 * code, archiving, blocking and removing, the specialist invite, and repeating a past booking.
 * Each test seeds its server data with ClientFx helpers before show(), so the first load already
 * sees it. Checks cover what the screen shows and, where it matters, what the server, the
 * clipboard or the started intents recorded. Gate replaces chosen server responses with errors for
 * the failure path.
 */
package com.draletra.client

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.draletra.Gate
import com.draletra.ui.client.PortraitCaptureActivity
import com.google.zxing.client.android.Intents
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ClientJobsTest : ClientFx() {

    @Test fun firstOpenRegistersAnonymousClientAndShowsTabs() {
        // No client is stored yet, so the scaffold registers one itself on first open.
        show()
        waitText("Запис онлайн")
        // The id was stored by the app, not by the test.
        assertNotNull(store.clientId)
        listOf("Контакти", "Бронювання", "Профіль").forEach { assertTrue(has(it)) }
    }

    @Test fun failedFirstRegistrationShowsItsErrorAndRetries() {
        var offline = true
        // Only the register call fails, and only while offline is true; returning null lets every
        // other request through.
        Gate { if (offline && Gate.target(it) == "/api/client/register") Gate.error(503) else null }.use {
            show()
            // The flag is flipped after the error is shown, so the retry reaches the server.
            waitText("Збій"); offline = false
            click("Спробувати ще раз")
            waitText("Запис онлайн")
            assertNotNull(store.clientId)
        }
    }

    @Test fun myBusinessesWithRatingStatusArchiveAndBlockedGroups() {
        // Address and emoji are saved as settings so the row can show them.
        val (a, owner) = business("Студія Альфа", "+380501110000",
            JSONObject().put("address", "Київ, Хрещатик 1").put("avatar_emoji", "💇"))
        val (b, _) = business("Бета", "+380501110001")
        val (c, _) = business("Гама", "+380501110002")
        val api = client()
        runBlocking {
            // Tomorrow at 10:00 lies inside the 09:00-18:00 hours; one 4-star review below makes
            // the rating read "4.0 (1)".
            val id = api.book(a, LocalDate.now().plusDays(1).toString(), "10:00", mapOf("name" to "Оля", "phone" to "+380671234567")).getLong("id")
            api.submitReview(a, id, 4, "on_time", "")
            // Paused only after booking, so the booking itself is accepted, and the row then shows
            // the paused badge.
            owner.saveSettings(JSONObject().put("bookings_paused", true))
            // Both b and c end up in the archive group, archived and blocked, which is why its
            // button reads "(2)".
            listOf(b, c).forEach { api.addBusiness(it) }; api.archiveBusiness(b); api.blockBusiness(c)
        }
        show()
        waitText("Студія Альфа"); waitText("Київ, Хрещатик 1"); waitText("💇"); waitText("4.0 (1)"); waitText("⏸ призупинений")
        // Archived businesses stay hidden until the archive group is opened.
        assertTrue(!has("Бета"))
        click("📦 Архів (2)")
        // The blocked row can be below the visible part of the lazy list, so the list is scrolled
        // to it first.
        waitText("Бета"); waitText("🗄️ у вашому архіві"); lazyTo("Гама"); waitText("🔒 заблоковано", true)
    }

    @Test fun addBusinessByLinkByScanAndWrongOneShowsServerError() {
        val (a, _) = business("Альфа", "+380501110000")
        val (b, _) = business("Бета", "+380501110001")
        // The expected error text comes from the server for the same slug, so the test does not
        // depend on its wording.
        val err = runBlocking { client().addBusiness("no-such-business") }.getString("error")
        show()
        click("+")
        // The add dialog holds a single editable field.
        rule.onNode(hasSetTextAction()).performTextInput("no-such-business")
        click("Додати"); waitText(err)
        rule.onNode(hasSetTextAction()).performTextClearance()
        // A full booking link is accepted in place of a bare slug.
        rule.onNode(hasSetTextAction()).performTextInput("$base/booking/$a")
        click("Додати"); waitText("Альфа")
        click("+"); click("📷 Відсканувати QR-код")
        // The scan button must start PortraitCaptureActivity for a result; the test then answers
        // it as the scanner would.
        val act = shadowOf(rule.activity)
        val req = act.nextStartedActivityForResult
        assertEquals(PortraitCaptureActivity::class.java.name, req.intent.component?.className)
        // The scanned text goes in under the ZXing Intents.Scan.RESULT extra.
        act.receiveResult(req.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "$base/booking/$b"))
        // The scanned link only fills the field; adding still needs the button.
        click("Додати"); waitText("Бета")
    }

    @Test fun archiveRestoreBlockUnblockAndRemove() {
        val (a, _) = business("Альфа", "+380501110000")
        val api = client(); runBlocking { api.addBusiness(a) }
        show()
        fun menu(item: String) {
            // Opens the row's menu by clicking the clickable child of the node holding the
            // business name, then picks the item.
            waitText("Альфа"); rule.onNode(hasClickAction() and hasParent(hasText("Альфа"))).performClick(); click(item)
        }
        menu("📦 В архів")
        click("📦 Архів (1)"); click("Повернути")
        // The archive group disappears once nothing is left in it.
        rule.waitUntil(15_000) { !has("📦 Архів (1)") }
        menu("🚫 Заблокувати")
        click("✅ Розблокувати")        // the archive group stays open
        rule.waitUntil(15_000) { !has("📦 Архів (1)") }
        menu("📦 В архів")
        // Removal asks for confirmation before deleting.
        click("✕"); click("Видалити")
        rule.waitUntil(15_000) { !has("Альфа") }
        val r = runBlocking { api.businesses() }
        // After removal the server lists the business in none of the three groups.
        listOf("businesses", "archived", "blocked").forEach { assertEquals(0, r.getJSONArray(it).length()) }
    }

    @Test fun inviteSpecialistLinkQrCopyAndShare() {
        // client() stores the id, so the invite link's ref value is known in advance.
        client(); show()
        click("📨 Запросити майстра")
        // The invite link carries this device's client id as ref.
        val url = "https://booking-service.example/register?ref=${store.clientId}"
        waitText(url)
        rule.onNodeWithContentDescription("QR реєстрації").assertExists()
        click("📋 Скопіювати посилання"); waitText("✓ Скопійовано")
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(url, cm.primaryClip!!.getItemAt(0).text.toString())
        click("Поділитися")
        // Share starts a chooser; the actual send intent sits in its EXTRA_INTENT.
        val send = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // endsWith allows for text placed before the link in the shared message.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(url))
    }

    @Test fun repeatPastBookingPrefillsBusinessAndPurpose() {
        val (a, owner) = business("Альфа", "+380501110000")
        // The stored phone matches the one on the owner's booking, so that booking shows as this
        // client's.
        store.clientId = verified("+380671234567"); store.phone = "+380671234567"; store.name = "Оля"
        // Two days ago, so the booking is in the past and offers repeat.
        val id = runBlocking { owner.createBooking(LocalDate.now().minusDays(2).toString(), "10:00", 60, "Оля", "+380671234567", "Стрижка") }
        // Keys have the form "slug#id"; marking this one keeps the automatic review prompt from
        // covering the list.
        store.markReviewPrompted("$a#$id")
        show()
        click("Бронювання"); click("Повторити")
        waitText("Альфа")
        // The day is moved forward because today's 10:00 may already be past; picking the slot
        // opens the form with the old purpose filled in.
        nextDay(); click("10:00")
        waitText("Стрижка")
    }
}
