/*
 * Covers ClientProfileScreen: profile name and avatar, password changes, data export, profile
 * deletion, feedback threads with the developers, the mode switch, becoming a specialist and
 * logout. show() passes three callbacks that only set the switched, out and creating flags, which
 * tests assert in place of real navigation. field(i) picks the i-th editable field on screen, so
 * its index depends on which section is open. login() tells whether the server accepts the phone
 * and a password, which is how password changes and deletion are checked. The last test covers the
 * rule that a resolved thread takes no reply.
 */
package com.draletra.client2

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.draletra.Gate
import com.draletra.data.api.DraletraApi
import com.draletra.stubs.StubServer
import com.draletra.ui.client.ClientProfileScreen
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class ClientProfileJobsTest : Client2Fx() {
    val phone = "+380671112233"
    /**
     * Set by the switch, logout and become-specialist callbacks.
     */
    var switched = false; var out = false; var creating = false

    fun show() = rule.setContent { ClientProfileScreen({ switched = true }, { out = true }, { creating = true }) }
    /**
     * Scrolls the field into view when it can; fields outside a scroll container just skip that.
     */
    fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i].also { runCatching { it.performScrollTo() } }
    /**
     * A refused login throws, so success of the call alone means the password works.
     */
    fun login(pw: String) = runCatching { runBlocking { DraletraApi.clientLogin(base, phone, pw, null) } }.isSuccess
    /**
     * Every weekday open 09:00-18:00, each with its own JSONObject.
     */
    fun week() = JSONObject().apply {
        listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun").forEach { put(it, JSONObject().put("open", true).put("start", "09:00").put("end", "18:00")) }
    }

    @Test fun nameEmojiAvatarAndPhotoUploadAndRemoval() {
        val api = client(phone)
        show()
        click("👤 Мої дані")
        // The name field is the first editable field in the profile data section.
        field(0).performTextInput("Ольга")
        // The test relies on focus leaving the name field, by opening the security section and
        // clicking its field, to get the name saved.
        click("🔒 Безпека"); field(1).performClick()
        waitFor { runBlocking { api.getProfile() }.getString("name") == "Ольга" }
        // The saved name is also kept in local client storage.
        assertEquals("Ольга", store.name)
        click("😎")
        waitFor { runBlocking { api.getProfile() }.getString("avatar") == "😎" }
        // The photo picker is answered with a freshly written JPEG file.
        click("📷 Обрати з телефону"); answerPicker(jpeg())
        waitFor { runBlocking { api.getProfile() }.getString("avatar_url").isNotBlank() }
        val url = runBlocking { api.getProfile() }.getString("avatar_url")
        // avatar_url is relative to base and must serve a non-empty body.
        assertTrue(url.isNotBlank() && http("GET", base + url).isNotEmpty())
        click("Прибрати фото")
        waitFor { runBlocking { api.getProfile() }.optString("avatar_url").isBlank() }
        // a standard emoji takes the place of an uploaded photo
        click("📷 Обрати з телефону"); answerPicker(jpeg())
        waitText("Прибрати фото")
        click("🤩")
        waitGone("Прибрати фото")
        // With the emoji chosen, no profile photo node is left.
        assertTrue(rule.onAllNodesWithContentDescription("Фото профілю").fetchSemanticsNodes().isEmpty())
    }

    @Test fun changePasswordWithCurrentOneAndThroughVerifyLink() {
        client(phone)
        show()
        click("🔒 Безпека")
        // Field 0 is the new password and field 1 the current one.
        field(0).performTextInput("newpass1"); field(1).performTextInput("wrongpw1")
        click("Зберегти пароль"); waitText("Невірний поточний пароль")
        field(1).performTextClearance(); field(1).performTextInput("secret1")
        click("Зберегти пароль"); waitText("Пароль змінено ✓")
        assertTrue(login("newpass1"))
        // The second change goes through a confirmation link instead of the current password.
        field(0).performTextInput("newpass2"); click("Підтвердити в Telegram")
        waitText("Очікуємо підтвердження в Telegram…")
        // The app opens the link with ACTION_VIEW; the test follows it with a plain GET below.
        val open = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        http("GET", open.dataString!!)
        waitText("Пароль змінено ✓")
        assertTrue(login("newpass2"))
    }

    @Test fun exportMyData() {
        client(phone)
        var fails = true
        // Gate fails only the export request, while fails is true.
        Gate { if (fails && Gate.target(it) == "/api/client/export") Gate.error() else null }.use {
            show()
            click("Видалити профіль")
            // An empty file to receive the export.
            val f = File(ctx.cacheDir, "export.json").apply { writeText("") }
            // a failed export says so (the delete dialog is closed)
            click("Скачати вигрузку (JSON)"); answerPicker(Uri.fromFile(f))
            waitText("Збій"); fails = false
            click("Скачати вигрузку (JSON)"); answerPicker(Uri.fromFile(f))
            // The export is done once the file holds the client's phone.
            waitFor { f.readText().contains(phone) }
            waitGone("Збій")
        }
    }

    // On the 400x900 screen Robolectric's dialog window never ends its layout once the code field shows.
    @Test @Config(qualifiers = "w320dp-h470dp") fun deleteProfileWithTheTelegramCode() {
        client(phone)
        show()
        // Index 1 is the confirming button inside the dialog.
        click("Видалити профіль"); click("Видалити профіль", i = 1)
        click("Надіслати код")
        // Matches only an editable field inside the dialog.
        val code = hasSetTextAction() and hasAnyAncestor(isDialog())
        rule.waitUntil(15_000) { rule.onAllNodes(code).fetchSemanticsNodes().isNotEmpty() }
        // The six-digit code is read from the last server log entry.
        rule.onNode(code).performTextInput(Regex("\\b\\d{6}\\b").find(StubServer.log().last())!!.value)
        click("Підтвердити видалення")
        // A deleted profile ends in the logout callback.
        waitFor { out }
        // The old password no longer works after deletion.
        assertFalse(login("secret1"))
    }

    @Test fun feedbackThreadsReplyUnreadClearedAndNewThreadWithScreenshot() {
        val api = client(phone)
        // Creates one thread; the dev endpoint below adds the first reply.
        runBlocking { api.feedbackSubmit("bug", "Не відкривається", null, emptyList()) }
        val tid = runBlocking { api.feedbackList() }.getJSONObject(0).getString("id")
        http("POST", "$base/api/dev/feedback/$tid/reply", JSONObject().put("text", "Виправили"))
        show()
        click("💬 Написати розробнику / Надіслати фідбек")
        // Clicking the reply text opens its thread.
        click("Виправили")
        waitText("Не відкривається")
        // Opening a thread clears its unread flag on the server.
        waitFor { !runBlocking { api.feedbackList() }.getJSONObject(0).getBoolean("user_unread") }
        // The thread is marked seen and reloaded first; the composer is busy until then (and after a reply).
        fun ready() = rule.waitUntil(15_000) { runCatching { rule.onNodeWithText("Відповісти").assertIsEnabled() }.isSuccess }
        ready(); field(0).performTextInput("Дякую"); click("Відповісти")
        // Three messages: the original, the developer's reply and this one.
        waitFor { runBlocking { api.feedbackList() }.getJSONObject(0).getJSONArray("messages").length() == 3 }
        ready()
        rule.onNodeWithContentDescription("Back").performClick()
        // A substring match, so the category chip is found with whatever else its label holds.
        click("Написати нове звернення"); click("Ідея", sub = true)
        field(0).performTextInput("Темна тема")
        click("＋ Скріншот"); answerPicker(jpeg())
        // The indeterminate progress bar shows while the screenshot uploads; sending waits for it
        // to go.
        rule.waitUntil(15_000) { rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        click("Надіслати")
        waitFor { runBlocking { api.feedbackList() }.length() == 2 }
        // The new thread is expected first in the list.
        val t = runBlocking { api.feedbackList() }.getJSONObject(0)
        assertEquals("idea", t.getString("category"))
        assertEquals(1, t.getJSONArray("messages").getJSONObject(0).getJSONArray("attachments").length())
        waitText("Темна тема")
    }

    @Test fun modeToggleSwitchesToMyOwnBusiness() {
        val api = client(phone)
        // The client becomes a specialist first, so the switch has a business to open.
        val slug = runBlocking { api.becomeSpecialist("Моя студія", 60, 30, week()) }.getString("slug")
        show()
        click("Спеціаліст")
        waitFor { switched }
        // Switching logs the device into the business, with its slug stored in AuthStorage.
        assertTrue(auth.isLoggedIn); assertEquals(slug, auth.slug)
    }

    @Test fun becomeSpecialistLegalTextsAndLogout() {
        client(phone)
        show()
        // The second button confirms the first one's dialog.
        click("Стати спеціалістом"); click("Стати спеціалістом", i = 1)
        // Only the callback runs; no mode switch appears.
        assertTrue(creating && !has("Спеціаліст"))
        click("Документи", sub = true); click("Політика конфіденційності")
        waitText("платформа онлайн-запису", sub = true)
        // Logout also asks for confirmation, with index 1 being the dialog's button.
        click("Вийти"); waitText("Вийти з профілю?"); click("Вийти", i = 1)
        assertTrue(out)
    }

    // ── rules and error paths ──

    @Test fun resolvedThreadTakesNoReply() {
        val api = client(phone)
        runBlocking { api.feedbackSubmit(null, "Питання", null, emptyList()) }
        val tid = runBlocking { api.feedbackList() }.getJSONObject(0).getString("id")
        // The reply also marks the thread resolved.
        http("POST", "$base/api/dev/feedback/$tid/reply", JSONObject().put("text", "Готово").put("status", "resolved"))
        show()
        click("💬 Написати розробнику / Надіслати фідбек")
        waitText("Вирішено"); click("Готово")
        waitText("Питання")
        // A resolved thread shows neither the reply button nor the screenshot button.
        assertTrue(!has("Відповісти") && !has("＋ Скріншот"))
    }
}
