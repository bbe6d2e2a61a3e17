/*
 * Starts MainActivity as the host does, through ActivityScenario and sometimes an ACTION_VIEW deep
 * link, against the stub server. Each test checks both the screen it reaches and what ended up in
 * ClientStorage and AuthStorage. StartFx clears both stores and resets the server before each
 * test. Tests then create accounts with client or specialist, or write the stores directly to
 * mimic a device that is already signed in. A scenario closed by use stands for the app being
 * closed before the next launch.
 */
package com.draletra.start

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.draletra.MainActivity
import com.draletra.data.api.DraletraApi
import com.draletra.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The jobs of the start, from MainActivity as the host starts it (and by its deep links). */
@RunWith(AndroidJUnit4::class)
class AppJobsTest : StartFx<ComposeTestRule>(createEmptyComposeRule()) {
    val phone = "+380671234567"

    fun launch(uri: String? = null): ActivityScenario<MainActivity> = ActivityScenario.launch<MainActivity>(
        Intent(ctx, MainActivity::class.java).apply { if (uri != null) { action = Intent.ACTION_VIEW; data = Uri.parse(uri) } }
    ).also { sc -> sc.onActivity { noCredentialProvider(it) } }
    /**
     * The phone field already shows +380, so only the nine remaining digits are typed.
     */
    fun enterPhone(role: String) { type(0, phone.removePrefix("+380")); click(role) }
    /**
     * Writes a session from a become-specialist response, as if the owner had signed in earlier.
     */
    fun ownerSession(r: JSONObject) { auth.baseUrl = base; auth.slug = r.getString("slug"); auth.token = r.getString("token") }
    fun clientOnDevice() { store.clientId = runBlocking { client(phone).getProfile() }.getString("client_id"); store.phone = phone; store.mode = "client" }

    @Test fun firstStartRegistersClientThroughVerifyLink() {
        launch()
        enterPhone("Я клієнт")
        click("Підтвердити в Telegram")
        // The verify message must be in the log before its link can be opened.
        rule.waitUntil(15_000) { StubServer.log().isNotEmpty() }
        openLastLink()
        // An empty password is refused first with the six-character minimum.
        click("Зберегти пароль"); waitText("Пароль мінімум 6 символів")
        type(0, "secret1"); click("Зберегти пароль")
        click("Почати")
        waitText("Бронювання")
        assertEquals("client", store.mode)
        assertEquals(phone, store.phone)
    }

    @Test fun logsInAsClient() {
        client(phone)
        launch()
        enterPhone("Я клієнт")
        type(1, "secret1"); click("Увійти")
        waitText("Бронювання")
    }

    @Test fun logsInAsSpecialist() {
        specialist(phone)
        launch()
        enterPhone("Я спеціаліст")
        type(1, "secret1"); click("Увійти")
        waitText("План")
        assertTrue(auth.isLoggedIn)
    }

    @Test fun magicLinkOpensPlanAndBadTokenShowsError() {
        specialist(phone)
        // The bad token gets the server's 401, shown inside the auto-login error text.
        launch("https://appointments.example/m/bad").use { waitText("Помилка автовходу: HTTP 401: Посилання недійсне або вже використане") }
        clientOnDevice()
        launch(requestMagicLink(phone))
        waitText("План")
        assertTrue(auth.isLoggedIn)
        // A magic link wins over the client already on the device and switches the mode to
        // business.
        assertEquals("business", store.mode)
    }

    @Test fun clientVerifyLinkFinishesRegistration() {
        val v = runBlocking { DraletraApi.clientVerifyStart(base, phone) }
        openLastLink()
        // The verify link is confirmed outside the app, then the app resumes registration from the
        // token in the deep link.
        launch("https://appointments.example/cv/" + v.getString("verify_token"))
        type(0, "secret1"); click("Зберегти пароль")
        click("Почати")
        waitText("Бронювання")
        assertEquals(phone, store.phone)
    }

    @Test fun rejectedOwnerSessionIsSignedOutOtherErrorsKeepIt() {
        val r = specialist(phone)
        ownerSession(r); auth.token = "bad"
        // A rejected token signs the owner out and returns to onboarding.
        launch().use { waitText("Я клієнт"); rule.waitUntil(15_000) { !auth.isLoggedIn } }
        // Nothing listens on port 1, so the check fails with a network error rather than a
        // rejection, and the session must survive.
        ownerSession(r); auth.baseUrl = "http://127.0.0.1:1"
        launch()
        // The pause gives the failing session check time to run before isLoggedIn is read.
        waitText("План"); Thread.sleep(500); rule.waitForIdle()
        assertTrue(auth.isLoggedIn)
    }

    @Test fun becomeSpecialistSurvivesRestartAndModesSwitch() {
        clientOnDevice()
        launch().use {
            // i = -1 picks the last match, the dialog's confirm button.
            click("Профіль"); click("Стати спеціалістом"); click("Стати спеціалістом", i = -1)
            type(0, "Студія Бета"); click("Створити бізнес-профіль")
            waitText("План")
        }
        // Relaunching straight to the plan shows the new business session was stored.
        launch()
        waitText("План")
        click("Профіль"); click("Клієнт")
        waitText("Бронювання")
        assertEquals("client", store.mode)
        click("Спеціаліст")
        waitText("План")
    }

    @Test fun fullSignOutFromEitherModeReturnsToOnboarding() {
        ownerSession(specialist(phone))
        launch().use {
            click("Профіль"); click("Вийти"); click("Вийти", i = -1)
            waitText("Я клієнт")
        }
        // Signing out of business mode also clears the client id.
        assertFalse(auth.isLoggedIn); assertNull(store.clientId)
        clientOnDevice()
        launch()
        click("Профіль"); click("Вийти"); click("Вийти", i = -1)
        waitText("Я клієнт")
        // Signing out of client mode leaves the phone as an empty string, not null.
        assertNull(store.clientId); assertEquals("", store.phone)
    }
}
