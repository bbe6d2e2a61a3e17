/*
 * Drives the owner's client list screen and the add-client screen under Robolectric against the
 * replacement server, with a fresh Owner built before each test that books appointments and reads
 * back what the server stores. Tests compose ClientsScreen and open a client's card by clicking
 * the name and waiting for the history heading. They then type into the dialog's text fields and
 * close the card through the back dispatcher of the latest dialog. Checks cover both the server's
 * JSON and the screen text. Every wait goes through waitText or waitFor with a 15-second limit,
 * because loads and saves finish asynchronously.
 */
package com.draletra.clients

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import androidx.activity.ComponentDialog
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.draletra.data.api.ClientApi
import com.draletra.ui.clients.ClientsScreen
import com.draletra.ui.main.AddClientScreen
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The owner's Clients tab and "+" tab, as MainScaffold shows them, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class ClientsJobsTest {
    @get:Rule val rule = createComposeRule()
    private lateinit var owner: Owner
    /**
     * Counts calls to onSessionExpired; it stays 0 unless the screen reports a lost session.
     */
    private var expired = 0
    /**
     * The same number is used to book and to find the client through owner.client, which matches
     * on the phone exactly as stored.
     */
    private val olena = "+380671234567"
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before fun setUp() { owner = Owner() }

    /**
     * Back handling is a no-op, so the expired counter is the only outcome the screen can report
     * outward.
     */
    private fun showClients() = rule.setContent { ClientsScreen(onBack = {}, modifier = Modifier, onSessionExpired = { expired++ }) }
    private fun openCard(name: String) {
        showClients(); rule.waitText(name)
        // Waiting for the history heading makes sure the card is open before any test touches its
        // fields.
        rule.onNodeWithText(name).performClick(); rule.waitText("Історія записів")
    }
    /**
     * Only editable nodes inside a dialog match, so the list's own search field is left out and
     * indexes count the open dialog's fields alone.
     */
    private fun dialogFields() = rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))
    /**
     * Runs on the UI thread because the dispatcher belongs to the dialog; the card's save is
     * expected to happen on this close.
     */
    private fun backOnDialog() = rule.runOnUiThread { (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed() }

    @Test fun listShowsServerClientsAndSearchNarrowsIt() {
        // Offsets 1 and 2 place both bookings in the coming days.
        owner.book("Олена Коваль", olena, 1)
        owner.book("Ігор Петренко", "+380931112233", 2)
        showClients()
        rule.waitText("Олена Коваль")
        rule.onNodeWithText("Ігор Петренко").assertExists()
        // "067 123" is a digit run from +380671234567 but not from +380931112233, so only Olena
        // should stay listed.
        rule.onNode(hasSetTextAction()).performTextInput("067 123")
        rule.onNodeWithText("Ігор Петренко").assertDoesNotExist()
        rule.onNodeWithText("Олена Коваль").assertExists()
    }

    @Test fun cardEditsAreSavedOnCloseAndShownInList() {
        // A custom text field with id allergy exists before the card opens, so the card shows a
        // third editable field after the name and the note.
        runBlocking { owner.api.updateClientFields(listOf(Triple("allergy", "Алергія", "text"))) }
        owner.book("Олена Коваль", olena, 1)
        openCard("Олена Коваль")
        // By the assertions below, index 0 is the shown name (master_name), index 1 the note and
        // index 2 the allergy value.
        dialogFields()[0].performTextReplacement("Оленка")
        dialogFields()[1].performTextInput("Любить каву")
        dialogFields()[2].performTextInput("пилок")
        // Toggles the regular flag, which the server should then hold as true.
        rule.onNodeWithText("Звичайний").performClick()
        backOnDialog()
        // what the server holds and the list shows after the save, not the typed text
        rule.waitUntil(15_000) { owner.client(olena).getString("master_name") == "Оленка" }
        val c = owner.client(olena)
        assertEquals("Любить каву", c.getString("note"))
        assertTrue(c.getBoolean("regular"))
        assertEquals("пилок", c.getJSONObject("extra").getString("allergy"))
        // The star appears in the list once the client is saved as regular.
        rule.waitText("⭐")
        rule.onNodeWithText("Оленка").assertExists()
    }

    @Test fun cardHistoryShowsThreeThenTheRestWithVisitMarks() {
        // Offsets −1 through −5 give five past bookings: ids[0] is yesterday's and ids[4] the
        // oldest.
        val ids = (1L..5L).map { owner.book("Олена Коваль", olena, -it) }
        // One booking gets a rating and the oldest a no-show, so the list should show one ✅ and,
        // once expanded, one ❌.
        runBlocking { owner.api.rateMeeting(ids[0], 5); owner.api.markNoShow(ids[4]) }
        openCard("Олена Коваль")
        rule.waitText("✅") // the history comes after the card
        // Only the newest rows show at first; the no-show sits on the oldest row, which stays
        // hidden until "Далі…" is pressed.
        rule.onAllNodesWithText("✅").assertCountEquals(1)
        rule.onNodeWithText("❌").assertDoesNotExist()
        rule.onNodeWithText("Далі…").performSemanticsAction(SemanticsActions.OnClick) // it sits in a scroll inside a scroll
        rule.onNodeWithText("❌").assertExists()
        // All five rows carry Owner.book's default purpose, so five matches mean the whole history
        // is shown.
        rule.onAllNodesWithText("Стрижка", substring = true).assertCountEquals(5)
    }

    @Test fun statusButtonSetsTheClientStatus() {
        owner.book("Олена Коваль", olena, 1)
        openCard("Олена Коваль")
        // The status button can lie below the card's visible part, so it is scrolled into view
        // first; the server should then hold visited.
        rule.onNodeWithText("✓ Прийшов").performScrollTo().performClick()
        rule.waitFor { owner.client(olena).getString("booking_status") == "visited" }
    }

    @Test fun tappingThePhoneOpensTheDialer() {
        owner.book("Олена Коваль", olena, 1)
        openCard("Олена Коваль")
        rule.onNodeWithText(olena).performClick()
        // Robolectric records the started activity instead of opening a dialer, so the intent is
        // read back from the shadow application.
        val i = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, i.action)
        assertEquals("tel:$olena", i.data.toString())
    }

    @Test fun fieldsEditorSavesTheSchemaWithIds() {
        // There are no bookings, so the list shows its empty hint while the two fields already
        // exist in the schema.
        runBlocking { owner.api.updateClientFields(listOf(Triple("allergy", "Алергія", "text"), Triple("pet", "Тварина", "text"))) }
        showClients(); rule.waitText("Клієнти з'являться після перших записів")
        rule.onNodeWithText("+").performClick(); rule.waitText("Поля клієнта")
        // The label typed here is expected back as "Birth date" with the derived id birth_date and
        // type date.
        dialogFields()[2].performTextInput("Birth date")
        rule.onAllNodesWithText("Текст")[2].performClick()
        rule.onNodeWithText("➕").performClick()
        dialogFields()[0].performTextReplacement("Алергії")
        rule.onAllNodesWithText("✕")[2].performClick() // [0] closes the dialog, [1] removes "Алергії"
        rule.onNodeWithText("Зберегти").performClick()
        // The editor's title disappearing means the dialog closed after saving; only then is the
        // server read.
        rule.waitFor { rule.onAllNodesWithText("Поля клієнта").fetchSemanticsNodes().isEmpty() }
        val f = runBlocking { owner.api.adminClients().getJSONArray("client_fields") }
        // rows() flattens each field to id|label|type, so one comparison checks ids, labels, types
        // and their order.
        assertEquals(listOf("allergy|Алергії|text", "birth_date|Birth date|date"), f.rows())
    }

    @Test fun cardShowsClientStatsAndRating() {
        // Offsets −2, 3 and 4 give one past and two future bookings; rating the past one gives an
        // average of 4.0 from one rating.
        val ids = listOf(-2L, 3L, 4L).map { owner.book("Олена Коваль", olena, it) }
        runBlocking { owner.api.rateMeeting(ids[0], 4) }
        openCard("Олена Коваль")
        rule.onNodeWithText("★ 4.0 · 1 оцінок").assertExists()
        // Totals of 3, 2 and 0 follow from those three bookings; the digit check only asks that
        // some node shows it, not that it sits next to the label.
        for ((label, n) in listOf("Всього" to "3", "Майбутні" to "2", "Скасувань" to "0")) {
            rule.onNodeWithText(label).assertExists(); rule.onAllNodesWithText(n)[0].assertExists()
        }
    }

    @Test fun plusTabShowsTheBookingLinkThatAddsThisBusinessForAClient() {
        // The screen gets no arguments, so the base and slug in its link can only come from the
        // session Owner stored.
        rule.setContent { AddClientScreen() }
        val url = "${owner.base}/booking/${owner.slug}"
        rule.onNodeWithText(url).assertExists()
        rule.onNodeWithContentDescription("QR запису").assertExists()
        rule.onNodeWithText("📋 Скопіювати посилання").performClick()
        // The copy button must put exactly the link into the clipboard's first item.
        assertEquals(url, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
        rule.onNodeWithText("Поділитися").performClick()
        // The started intent wraps the real share intent under EXTRA_INTENT, as a chooser does,
        // and the link travels in EXTRA_TEXT.
        val sent = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(url, sent.getStringExtra(Intent.EXTRA_TEXT))
        val slugs = runBlocking {
            // A newly registered client adds the business by its full link, and the server is
            // expected to resolve it to the owner's slug.
            val client = ClientApi(owner.base, ClientApi(owner.base).register())
            client.addBusiness(url)
            client.businesses().getJSONArray("businesses").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("slug") } }
        }
        assertEquals(listOf(owner.slug), slugs)
    }

    @Test fun unauthorizedLoadSignsTheOwnerOut() {
        // An unknown token makes the server reject the load; the screen should then sign out once
        // and show no load error.
        owner.auth.token = "expired"
        showClients()
        rule.waitFor { expired == 1 }
        rule.onNodeWithText("Не вдалося завантажити").assertDoesNotExist()
    }
}

/**
 * Each element becomes "id|label|type"; a missing key throws JSONException and fails the test.
 */
fun JSONArray.rows() = (0 until length()).map { getJSONObject(it).let { o -> "${o.getString("id")}|${o.getString("label")}|${o.getString("type")}" } }
