/*
 * Checks how the client list searches and sorts, its empty and error states, and how the card
 * reacts when a save fails, using the same Owner setup and a composed ClientsScreen. Failures come
 * from failOnce, which puts a Gate before the server that answers the first request picked by a
 * predicate with an error code and returns null for every other request. tearDown closes the gate
 * so it does not outlive the test. Sort order is read from where each name sits on screen, not
 * from the data.
 */
package com.draletra.clients

import androidx.activity.ComponentDialog
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.draletra.Gate
import com.draletra.ui.clients.ClientsScreen
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Search and sort rules of the client list, its empty/error states, and failures of the card's saves. */
@RunWith(RobolectricTestRunner::class)
class ClientsRulesTest {
    @get:Rule val rule = createComposeRule()
    private lateinit var owner: Owner
    private var expired = 0
    /**
     * Stays null unless a test calls failOnce, so tearDown only closes a gate that was opened.
     */
    private var gate: Gate? = null

    @Before fun setUp() { owner = Owner() }
    @After fun tearDown() { gate?.close() }

    private fun showClients() = rule.setContent { ClientsScreen(onBack = {}, modifier = Modifier, onSessionExpired = { expired++ }) }
    /**
     * Top edge in root coordinates of the one node with exactly that text; fetchSemanticsNode
     * fails if none or several match.
     */
    private fun top(name: String) = rule.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top
    /**
     * Sorting by top edge returns the names in their on-screen order, from top to bottom.
     */
    private fun order(vararg names: String) = names.sortedBy { top(it) }

    /** Puts a gate in front of the replacement server that answers the first request [failing] picks with [code]. */
    private fun failOnce(code: Int, failing: (RecordedRequest) -> Boolean) {
        // The flag flips on the first match, so later matching requests, such as a retry, reach
        // the server normally.
        var failed = false
        gate = Gate { if (!failed && failing(it)) { failed = true; Gate.error(code) } else null }
    }

    @Test fun searchMatchesNameMasterNameNoteExtraValuesAndPhoneDigits() {
        owner.book("Олена Коваль", "+380671234567", 1)
        owner.book("Ігор Петренко", "+380931112233", 2)
        // Igor gets the master name Гоша, a note and an extra car value, so his row shows Гоша and
        // must still be found by the original name.
        runBlocking { owner.api.updateClient("+380931112233", "Гоша", "любить каву", null, mapOf("car" to "Audi A4")) }
        showClients(); rule.waitText("Гоша")
        // Each pair is a query and the single row it must leave: the name in another case, master
        // name, note, the extra value "Audi A4" matched by "audi", the original name, and digit
        // groups of each phone.
        for ((q, hit) in listOf("КОВАЛЬ" to "Олена Коваль", "гош" to "Гоша", "каву" to "Гоша", "audi" to "Гоша",
            "ігор" to "Гоша", "093 111" to "Гоша", "+38067" to "Олена Коваль")) {
            rule.onNode(hasSetTextAction()).performTextReplacement(q)
            // The query is the failure message, so a broken case names itself.
            assertEquals(q, listOf(hit), listOf("Олена Коваль", "Гоша").filter { rule.onAllNodesWithTextExists(it) })
        }
        rule.onNode(hasSetTextAction()).performTextReplacement("67") // two digits never match a phone
        rule.onNodeWithText("Нікого не знайдено").assertExists()
    }

    @Test fun sortChipsOrderByRecentVisitNameAndBookingCount() {
        // Ігор visited yesterday and has one future booking, Андрій visited two days ago, and
        // Євген three days ago with two future bookings. That yields Ігор, Андрій, Євген by last
        // visit and Євген (3), Ігор (2), Андрій (1) by booking count.
        owner.book("Ігор", "+380931112233", -1); owner.book("Ігор", "+380931112233", 5)
        owner.book("Андрій", "+380501234567", -2)
        owner.book("Євген", "+380661234567", -3); owner.book("Євген", "+380661234567", 4); owner.book("Євген", "+380661234567", 6)
        val all = arrayOf("Андрій", "Євген", "Ігор")
        showClients(); rule.waitText("Андрій")
        assertEquals(listOf("Ігор", "Андрій", "Євген"), order(*all)) // Нещодавні: last visit first
        // By code point Є (U+0404) and І (U+0406) would come before А (U+0410); Ukrainian order is
        // А, Є, І.
        rule.onNodeWithText("А-Я").performClick()
        assertEquals(listOf("Андрій", "Євген", "Ігор"), order(*all)) // Ukrainian alphabet, not code points
        rule.onNodeWithText("За записами").performClick()
        assertEquals(listOf("Євген", "Ігор", "Андрій"), order(*all))
        // The counts use the Ukrainian plural forms, 1 візит and 2 or 3 візити, matched inside the
        // row text.
        for (n in listOf("3 візити", "2 візити", "1 візит")) rule.onNodeWithText(n, substring = true).assertExists()
    }

    @Test fun withoutClientsTheHintShows() {
        showClients()
        rule.waitText("Клієнти з'являться після перших записів")
    }

    @Test fun loadErrorShowsRetryThatReloads() {
        owner.book("Олена Коваль", "+380671234567", 1)
        // Only the first GET fails, so the first load errors and the retry's GET succeeds; a 500
        // must not count as a lost session.
        failOnce(500) { it.method == "GET" }
        showClients(); rule.waitText("Не вдалося завантажити")
        rule.onNodeWithText("Спробувати ще раз").performClick()
        rule.waitText("Олена Коваль")
        assertEquals(0, expired)
    }

    @Test fun failedCardSaveKeepsTheCardOpenWithTheError() {
        owner.book("Олена Коваль", "+380671234567", 1)
        // The card's save on close is the first PUT, so it gets the 500; the card should stay open
        // and the server should keep regular false.
        failOnce(500) { it.method == "PUT" }
        showClients(); rule.waitText("Олена Коваль")
        rule.onNodeWithText("Олена Коваль").performClick(); rule.waitText("Історія записів")
        rule.onNodeWithText("Звичайний").performClick()
        rule.runOnUiThread { (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed() }
        rule.waitText("HTTP 500: Збій")
        rule.onNodeWithText("Історія записів").assertExists()
        assertEquals(false, owner.client("+380671234567").getBoolean("regular"))
    }

    @Test fun unauthorizedStatusChangeSignsTheOwnerOut() {
        owner.book("Олена Коваль", "+380671234567", 1)
        // A 401 on the status change must sign the owner out, as a 401 on the list load does.
        failOnce(401) { it.method == "PUT" }
        showClients(); rule.waitText("Олена Коваль")
        rule.onNodeWithText("Олена Коваль").performClick(); rule.waitText("Історія записів")
        rule.onNodeWithText("✕ Не прийшов").performScrollTo().performClick()
        rule.waitFor { expired == 1 }
    }
}

/**
 * Returns false instead of failing when nothing matches, so it can be used to filter visible
 * names; the text must match a node's text exactly.
 */
private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextExists(t: String) =
    onAllNodes(androidx.compose.ui.test.hasText(t)).fetchSemanticsNodes().isNotEmpty()
