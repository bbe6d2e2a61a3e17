/*
 * Renders OnboardingFlow directly. Its two hand-off lambdas set the client and owner flags, which
 * show which role the flow ended in. Other checks read ClientStorage, AuthStorage and the stub
 * log. login checks a password against the server outside the UI, and runCatching turns a refusal
 * into a failed Result.
 */
package com.draletra.start

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.draletra.data.api.DraletraApi
import com.draletra.stubs.StubServer
import com.draletra.ui.onboarding.OnboardingFlow
import com.draletra.ui.onboarding.PhoneMaskOffsetMapping
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** OnboardingFlow as MainActivity shows it to anyone not logged in. */
@RunWith(AndroidJUnit4::class)
class OnboardingTest : StartFx<AndroidComposeTestRule<*, ComponentActivity>>(createAndroidComposeRule<ComponentActivity>()) {
    @Before fun noCredentials() = noCredentialProvider(rule.activity)
    val phone = "+380671234567"
    var client = false; var owner = false

    fun show(verifyToken: String? = null, magic: Boolean = false, magicError: String? = null) = rule.setContent {
        OnboardingFlow({ client = true }, { owner = true }, magic, magicError, {}, verifyToken)
    }
    fun enterPhone(role: String) { type(0, phone.removePrefix("+380")); click(role) }
    fun login(pw: String) = runCatching { runBlocking { DraletraApi.clientLogin(base, phone, pw, null) } }

    @Test fun clientLoginRefusesEmptyFieldsAndShowsServerError() {
        client(phone)
        show()
        click("Я клієнт")
        waitText("Телефон у форматі +380XXXXXXXXX")
        // With the phone empty, a role tap shows the format hint and does not open the login form.
        assertFalse(has("Вхід"))
        enterPhone("Я клієнт")
        click("Увійти")
        waitText("Введіть пароль")
        type(1, "wrong12"); click("Увійти")
        waitText("Невірний номер або пароль")
        // The password is the second text field. It is cleared first because type appends to the
        // field.
        rule.onAllNodes(hasSetTextAction())[1].performTextClearance()
        type(1, "secret1"); click("Увійти")
        rule.waitUntil(15_000) { client }
        assertEquals(phone, store.phone)
    }

    @Test fun specialistWithoutBusinessIsSentToThePortal() {
        client(phone)
        show()
        enterPhone("Я спеціаліст")
        click("Зареєструватись на порталі")
        // The phone is passed to the portal URL-encoded, so + becomes %2B.
        assertEquals("https://portal.example/register?phone=%2B380671234567", shadowOf(rule.activity).nextStartedActivity.dataString)
        click("← Обрати іншу роль"); waitText("Я клієнт")
    }

    @Test fun forgotPasswordResetsThroughVerifyLink() {
        client(phone)
        show()
        enterPhone("Я клієнт")
        click("Забули пароль?")
        click("Підтвердити в Telegram")
        // Two log entries: the verify message from client() setup and the one from the reset.
        rule.waitUntil(15_000) { StubServer.log().size == 2 }
        openLastLink()
        waitText("Номер підтверджено ✓")
        type(0, "newpass1"); click("Зберегти пароль")
        waitText("Пароль змінено")
        // After the reset the new password works and the old one is refused.
        assertTrue(login("newpass1").isSuccess && login("secret1").isFailure)
    }

    @Test fun softDeletedProfileIsOfferedRestore() {
        val api = client(phone)
        runBlocking { api.requestDeleteCode() }
        // The code is the last six characters of the newest log line.
        val code = StubServer.log().last().takeLast(6)
        runBlocking { api.confirmDelete(code, "client") }
        show()
        enterPhone("Я клієнт")
        type(1, "secret1"); click("Увійти")
        click("Відновити")
        rule.waitUntil(15_000) { client }
        assertTrue(login("secret1").isSuccess)
    }

    @Test fun softDeletedBusinessIsOfferedRestore() {
        val s = specialist(phone)
        val api = DraletraApi(base, s.getString("slug"), s.getString("token"))
        runBlocking { api.requestDeleteCode("business_only"); api.confirmDelete(StubServer.log().last().takeLast(6), "business_only") }
        show()
        enterPhone("Я спеціаліст")
        type(1, "secret1"); click("Увійти")
        click("Відновити")
        rule.waitUntil(15_000) { owner }
        // The restored session keeps the original slug, and its token can read the settings.
        assertEquals(s.getString("slug"), auth.slug)
        assertTrue(runCatching { runBlocking { DraletraApi(base, auth.slug!!, auth.token!!).adminSettings() } }.isSuccess)
    }

    @Test fun magicLinkExchangeShowsProgress() {
        // With automatic advance off, a single frame is stepped by hand so the progress text can
        // be checked.
        rule.mainClock.autoAdvance = false // the spinner never lets the screen idle
        show(magic = true)
        rule.mainClock.advanceTimeByFrame()
        assertTrue(has("Вхід за посиланням…"))
    }

    @Test fun phoneMaskShowsGroupsAndKeepsNineDigits() {
        show()
        type(0, "380671234567")
        // The typed 380 prefix is absorbed, and the nine digits are grouped 2-3-2-2.
        waitText("+380 67 123 45 67")
        type(0, "9")
        // A tenth digit is ignored, and the grouped text is left unchanged.
        assertTrue(rule.onAllNodes(hasText("+380 67 123 45 67")).fetchSemanticsNodes().size == 1)
        val m = PhoneMaskOffsetMapping("671234567")
        // "+380 " takes five characters, so original 0 maps to 5. The cursor lands right after
        // each digit: after "67" it sits at 7 before the space, and after all nine digits it sits
        // at 17, the end.
        assertEquals(listOf(5, 7, 9, 13, 16, 17), listOf(0, 2, 3, 6, 8, 9).map { m.originalToTransformed(it) })
        // Offsets inside the prefix map to 0. Transformed 7 and 8 both map to 2 because the space
        // between them is not a digit.
        assertEquals(listOf(0, 0, 2, 2, 3, 9), listOf(3, 5, 7, 8, 9, 17).map { m.transformedToOriginal(it) })
    }
}
