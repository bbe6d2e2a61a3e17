/*
 * Checks NbuQr link building, amount formatting and IBAN validation, and how parseProInfo reads
 * PRO state. Two screen tests cover the template form's input filters and the amount field.
 * fields() base64url-decodes a link's payload and splits it on newlines, so each assertion can
 * index a single field. The screen tests sign in and pay for PRO on StubServer first, so the
 * payment form is not gated.
 */
package com.draletra.payment

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.draletra.data.auth.AuthStorage
import com.draletra.payments.NbuQr
import com.draletra.stubs.StubServer
import com.draletra.ui.payment.PaymentScreen
import com.draletra.ui.settings.parseProInfo
import com.draletra.ui.theme.DraletraTheme
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PaymentRulesTest {
    @get:Rule val rule = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun fields(link: String) = String(java.util.Base64.getUrlDecoder().decode(NbuQr.payloadOf(link))).split("\n")

    @Test fun nbuPayload_fieldsAndEncoding() {
        // The IBAN has spaces, lower case and a newline, the name has a newline, and the purpose
        // has `;`, braces, an emoji and runs of spaces.
        val link = NbuQr.buildLink(" ua21 3223 1300 0002 6007 2335 6600 1\n", "Іваненко\nІван", "1234567890", "Оплата; {id} №5  за   стрижку 💇", 7050)
        assertTrue(link.startsWith(NbuQr.QR_BASE))
        // The payload has no `=`, `+` or `/`: unpadded URL-safe base64.
        assertFalse(Regex("[=+/]").containsMatchIn(NbuQr.payloadOf(link)))
        // The expected fields show the cleaning: the IBAN in upper case without spaces, the
        // newline as a space, symbols and emoji dropped, spaces collapsed, and 7050 kopecks as
        // UAH70.5.
        assertEquals(listOf("BCD", "002", "1", "UCT", "", "Іваненко Іван", Owner.IBAN, "UAH70.5", "1234567890", "", "",
            "Оплата id №5 за стрижку", "", ""), fields(link))
        // A 50-character name is cut to 38 in field 5.
        assertEquals("Я".repeat(38), fields(NbuQr.buildLink(Owner.IBAN, "Я".repeat(50), "1".repeat(20), "x".repeat(200)))[5])
        // A 20-digit code ends up 14 characters long in field 8.
        assertEquals(14, fields(NbuQr.buildLink(Owner.IBAN, "", "1".repeat(20), ""))[8].length)
        // sanitizePurpose keeps at most 140 characters of 200.
        assertEquals(140, NbuQr.sanitizePurpose("а".repeat(200)).length)
        // payloadOf trims whitespace around a bare payload, so it returns the same payload.
        assertEquals(NbuQr.payloadOf(link), NbuQr.payloadOf("  " + NbuQr.payloadOf(link) + " "))
    }

    @Test fun amountFormat_kopecksToUah() {
        // 320 gives UAH3.2 and 10000 gives UAH100, so trailing zeros are dropped; 0, negative and
        // null give an empty amount.
        assertEquals(listOf("UAH3.2", "UAH100", "UAH0.01", "UAH70.5", "", "", ""),
            listOf(320L, 10000L, 1L, 7050L, 0L, -5L, null).map { NbuQr.formatAmount(it) })
    }

    @Test fun ibanRule_onlyUaWith27Digits() {
        assertTrue(NbuQr.isValidIban("ua21 3223 1300 0002 6007 2335 6600 1"))
        // The bad IBANs are a non-UA country, 26 digits, 28 digits, and 26 digits followed by a
        // letter.
        listOf("BY13NBRB3600900000002Z00AB00", "UA21322313000002600723356600", "UA2132231300000260072335660011", "UA21322313000002600723356600A")
            .forEach { bad ->
                assertFalse(bad, NbuQr.isValidIban(bad))
                // buildLink must refuse each bad IBAN with an IllegalArgumentException carrying
                // the form's error text.
                val e = runCatching { NbuQr.buildLink(bad, "Ім'я", "", "") }.exceptionOrNull()
                assertEquals("Невірний IBAN (UA + 27 цифр)", (e as IllegalArgumentException).message)
            }
    }

    @Test fun proGate_allowedUnlessGatesOnAndStateOff() {
        fun allowed(o: String) = parseProInfo(JSONObject(o)).allowed
        assertTrue(allowed("""{"gates_enabled":false,"state":"off"}"""))
        assertFalse(allowed("""{"gates_enabled":true,"state":"off"}"""))
        // A missing state counts as off, so gates on with no state is not allowed.
        assertFalse(allowed("""{"gates_enabled":true}"""))
        assertTrue(allowed("""{"gates_enabled":true,"state":"grace"}"""))
        assertTrue(allowed("""{"gates_enabled":true,"state":"active"}"""))
        val p = parseProInfo(JSONObject("""{"pay_month":" ","paid_until":""}"""))
        // Blank or empty strings read as null, and with no price fields the prices default to 199
        // and 1990.
        assertEquals(listOf(199, 1990, null, null), listOf(p.priceMonth, p.priceYear, p.payMonth, p.paidUntil))
    }

    private fun screen() = rule.setContent { DraletraTheme { PaymentScreen() } }

    private fun field(l: String) = rule.onNode(hasText(l) and hasSetTextAction())

    @Test fun templateForm_filtersAndCodeLength() {
        StubServer.start(); StubServer.reset()
        val api = Owner.signIn(ctx); Owner.pro(api)
        screen()
        rule.waitUntil(8000) { rule.onAllNodesWithText("Додати реквізити").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Додати реквізити").performScrollTo().performClick()
        // Dashes, spaces and lower case are filtered out; the three trailing digits are dropped,
        // and the field ends as the stored IBAN.
        field("IBAN").performTextInput("ua21 3223-1300 0002 6007 2335 6600 1999")
        field("IBAN").assert(hasText(Owner.IBAN))
        field("Отримувач / ПІБ*").performTextInput("Іваненко")
        field("Код отримувача").performTextInput("12a3-456789")
        // Letters and dashes are dropped, leaving 9 digits.
        field("Код отримувача").assert(hasText("123456789"))
        rule.onNodeWithText("Зберегти реквізити").performScrollTo().performClick()
        // Nine digits fail the 8-or-10 rule, so nothing is sent.
        rule.onNodeWithText("Код: 8 або 10 цифр").assertExists()
        assertTrue(Owner.templates(api).isEmpty())
    }

    @Test fun amountParsing_commaDotInvalidLastValidAndCleared() {
        StubServer.start(); StubServer.reset()
        val api = Owner.signIn(ctx); Owner.pro(api)
        val t = Owner.tpl("a", "Основний")
        Owner.seed(api, t)
        screen()
        val base = "${api.payHost()}/pay?d="
        val slug = "&t=${AuthStorage.get(ctx).slug}"
        rule.waitUntil(8000) { rule.onAllNodesWithText(base + Owner.link(t, null) + slug).fetchSemanticsNodes().isNotEmpty() }
        // The amount field is the text field whose text is not the purpose label; onNode relies on
        // exactly one such field.
        val amount = rule.onNode(hasSetTextAction() and !hasText("Призначення платежу"))
        fun shows(kop: Long?) = rule.onNodeWithText(base + Owner.link(t, kop) + slug).assertExists()
        fun isError() = rule.onNode(hasSetTextAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.Error)).assertExists()
        // A zero amount is flagged as an error, and the link carries no amount.
        amount.performTextInput("0"); isError(); shows(null)
        // 1.2.3 is not a number, so it is an error and the link stays without amount.
        amount.performTextClearance(); amount.performTextInput("1.2.3"); isError(); shows(null)
        // Letters are dropped, and 12.3456 is rounded to 1235 kopecks.
        amount.performTextClearance(); amount.performTextInput("12abc.3456"); shows(1235)
        // A trailing comma makes the input invalid, but the link keeps the last valid amount.
        amount.performTextInput(","); isError(); shows(1235)
        // An empty field removes the amount from the link again.
        amount.performTextClearance(); shows(null)
    }
}
