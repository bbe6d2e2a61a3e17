/*
 * Compose tests of PaymentScreen against StubServer. Before each test the server is reset and a
 * new owner is signed in through Owner.signIn. show() composes the screen with two callbacks: on
 * session expiry it clears AuthStorage, and on opening a booking it sets PendingInvoiceOpen. Text
 * fields are found by label and told apart by whether they sit inside a dialog, because the add
 * and edit dialogs repeat the main form's labels. Outcomes are checked on screen with waitUntil
 * and on the server through Owner.templates; the server copy holds the order and fields that
 * matter.
 */
package com.draletra.payment

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.draletra.PendingInvoiceOpen
import com.draletra.data.api.DraletraApi
import com.draletra.data.auth.AuthStorage
import com.draletra.stubs.StubServer
import com.draletra.ui.payment.PaymentScreen
import com.draletra.ui.settings.parseProInfo
import com.draletra.ui.theme.DraletraTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class PaymentJobsTest {
    @get:Rule val rule = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var api: DraletraApi

    @Before fun setUp() {
        // Reset follows start so every test begins with empty server state before signIn.
        StubServer.start(); StubServer.reset()
        api = Owner.signIn(ctx)
    }

    /** The FINANCE tab's content as MainScaffold shows it; a 401 signs out as MainActivity does. */
    private fun show() = rule.setContent {
        DraletraTheme {
            PaymentScreen(onSessionExpired = { AuthStorage.get(ctx).clear() }, onOpenBooking = { PendingInvoiceOpen.bookingId = it })
        }
    }

    /**
     * Waits up to 8000 ms until at least one node shows the text; substring lets partial matches
     * count.
     */
    private fun await(text: String, substring: Boolean = false) = rule.waitUntil(8000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * onNode needs a single match, so the dialog filter keeps a form label from also matching the
     * same label in an open dialog.
     */
    private fun field(l: String, inDialog: Boolean = false) = rule.onNode(hasText(l) and hasSetTextAction() and
        (if (inDialog) hasAnyAncestor(isDialog()) else !hasAnyAncestor(isDialog())))

    private fun type(l: String, v: String, inDialog: Boolean = false) {
        // The field is cleared first and only non-empty values are typed, so passing "" leaves the
        // field empty, as the required-field checks need.
        field(l, inDialog).performTextClearance()
        if (v.isNotEmpty()) field(l, inDialog).performTextInput(v)
    }

    private fun fill(iban: String, name: String, label: String = "", inDialog: Boolean = false) {
        if (label.isNotEmpty()) type("Назва", label, inDialog)
        type("IBAN", iban, inDialog)
        type("Отримувач / ПІБ*", name, inDialog)
    }

    /**
     * The template pager is found as the node with a scroll-to-index action; onNode fails if more
     * than one has it.
     */
    private fun pager() = rule.onNode(hasScrollToIndexAction())

    private fun labels() = Owner.templates(api).map { it.getString("label") }

    @Test fun proGate_showsCardPayLinksAndClaim() {
        show()
        await("🔒 Функція PRO")
        await("⚪ Тариф: безкоштовний")
        val pro = parseProInfo(runBlocking { api.getPro() })
        // The year button is matched by substring because its label holds more than the price.
        rule.onNodeWithText("Оплатити ${pro.priceYear} грн", substring = true).performClick()
        val open = shadowOf(ctx as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // The link opened is the pay host plus the year path taken from the server's PRO info.
        assertEquals(api.payHost() + pro.payYear, open.dataString)
        Owner.browse(open.dataString!!)
        // The claim is made after the link was opened in the way a browser would.
        rule.onNodeWithText("Я оплатив").performClick()
        await("✓ Надіслано", substring = true)
        rule.onNodeWithText("Я оплатив").assertIsNotEnabled()
        // The last request logged by the server names the year plan.
        assertTrue(StubServer.log().last().contains("year"))
        // Opening the pay link and the claim move no money: PRO stays off until a payment arrives.
        assertEquals("off", runBlocking { api.getPro() }.getString("state"))
    }

    @Test fun noTemplates_introThenFormSavesOnServer() {
        Owner.pro(api)
        show()
        await("Додати реквізити")
        rule.onNodeWithText("💳 Приймайте оплату\nпереказом на IBAN").assertExists()
        rule.onNodeWithText("Додати реквізити").performScrollTo().performClick()
        fill(Owner.IBAN, "Іваненко Іван", label = "Основний")
        type("Код отримувача", "1234567890")
        type("Призначення платежу", "Стрижка")
        rule.onNodeWithText("Зберегти реквізити").performScrollTo().performClick()
        // A pay link appears only after a template was saved.
        await("/pay?d=", substring = true)
        val t = Owner.templates(api).single()
        assertEquals(listOf("Основний", Owner.IBAN, "Іваненко Іван", "1234567890", "Стрижка"),
            listOf("label", "iban", "recipient_name", "recipient_code", "purpose").map { t.getString(it) })
        // The id is made for the new template rather than typed, so it is only checked for being
        // non-blank.
        assertTrue(t.getString("id").isNotBlank())
    }

    @Test fun severalTemplates_pageAddEditDelete() {
        Owner.pro(api)
        Owner.seed(api, Owner.tpl("a", "Основний"), Owner.tpl("b", "Запасний", Owner.IBAN2))
        show()
        await("Основний")
        // Swiping left moves the pager to the second template.
        pager().performTouchInput { swipeLeft() }
        await("Запасний")
        // add
        rule.onNodeWithContentDescription("Додати").performClick()
        fill(Owner.IBAN, "Петренко Петро", label = "Третій", inDialog = true)
        rule.onNodeWithText("Зберегти реквізити").performScrollTo().performClick()
        // A new template is added at the end of the server's list.
        rule.waitUntil(8000) { labels() == listOf("Основний", "Запасний", "Третій") }
        // edit the first: it keeps its place and the others stay
        pager().performTouchInput { swipeRight() }
        await("Основний")
        rule.onNodeWithContentDescription("Редагувати").performClick()
        await("Редагувати реквізити")
        type("Отримувач / ПІБ*", "") // a recipient stays required
        rule.onNodeWithText("Зберегти зміни").performScrollTo().performClick()
        await("Вкажіть ПІБ або назву отримувача")
        // The rejected save leaves the server copy unchanged.
        assertEquals("Іваненко Іван", Owner.templates(api)[0].getString("recipient_name"))
        type("Отримувач / ПІБ*", "Іваненко Іван")
        type("Назва", "Картка")
        rule.onNodeWithText("Зберегти зміни").performScrollTo().performClick()
        // The edited template keeps position 0 under its new label.
        rule.waitUntil(8000) { labels() == listOf("Картка", "Запасний", "Третій") }
        await("Картка")
        // delete it
        rule.onNodeWithContentDescription("Редагувати").performClick()
        rule.onNodeWithText("Видалити реквізити").performScrollTo().performClick()
        // Deleting the first leaves the other two in their order.
        rule.waitUntil(8000) { labels() == listOf("Запасний", "Третій") }
        await("Запасний")
    }

    @Test fun amount_givesQrLinkCopyShareSave() {
        Owner.pro(api)
        val t = Owner.tpl("a", "Основний")
        Owner.seed(api, t)
        show()
        await("Основний")
        // A comma decimal is accepted: 70,5 becomes 7050 kopecks in the expected link.
        rule.onNodeWithText("Сума, напр 70.5").performTextInput("70,5")
        // The screen's link adds the owner's slug as `t` after the payload.
        val url = "${api.payHost()}/pay?d=${Owner.link(t, 7050)}&t=${AuthStorage.get(ctx).slug}"
        await(url)
        rule.onNodeWithText("Копіювати").performScrollTo().performClick()
        await("Скопійовано!")
        // The `!!` operators make a missing clipboard or clip fail the test at once.
        val clip = ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(url, clip.getItemAt(0).text.toString())
        rule.onNodeWithText("Надіслати рахунок").performScrollTo().performClick()
        val chooser = shadowOf(ctx as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The deprecated untyped getParcelableExtra reads the share intent inside the chooser.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Рахунок на оплату: $url", send.getStringExtra(Intent.EXTRA_TEXT))
        rule.onNodeWithText("Зберегти QR").performClick()
        assertEquals("QR збережено в галерею", ShadowToast.getTextOfLatestToast())
    }

    @Test fun formErrors_shownAndNothingSent() {
        Owner.pro(api)
        show()
        await("Додати реквізити")
        rule.onNodeWithText("Додати реквізити").performScrollTo().performClick()
        // UA12345 has far fewer than 27 digits, so the IBAN error shows first.
        fill("UA12345", "Іваненко Іван")
        rule.onNodeWithText("Зберегти реквізити").performScrollTo().performClick()
        await("Невірний IBAN (UA + 27 цифр)")
        // With a valid IBAN and an empty name, the recipient check is the one that fails.
        fill(Owner.IBAN, "")
        rule.onNodeWithText("Зберегти реквізити").performScrollTo().performClick()
        await("Вкажіть ПІБ або назву отримувача")
        // Neither failed save reached the server.
        assertTrue(Owner.templates(api).isEmpty())
    }

    @Test fun unauthorized_signsOwnerOut() {
        // The screen's first request uses a token the server does not accept, and onSessionExpired
        // must clear the session.
        AuthStorage.get(ctx).token = "revoked"
        show()
        rule.waitUntil(8000) { !AuthStorage.get(ctx).isLoggedIn }
    }
}
