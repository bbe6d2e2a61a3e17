package com.draletra.plan

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.draletra.PendingBookingOpen
import com.draletra.PendingSanctionOpen
import com.draletra.data.api.ClientApi
import com.draletra.data.api.DraletraApi
import com.draletra.data.auth.AuthStorage
import com.draletra.stubs.StubServer
import com.draletra.ui.specialist.plan.SpecialistDailyPlanScreen
import java.net.URL
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction

/** An owner signed in through the app's own API against the replacement server, and the Plan tab
 *  shown as MainScaffold shows it. Schedule: every day 09:00–18:00, 60-minute slots. */
@RunWith(AndroidJUnit4::class)
abstract class PlanTestBase {
    @get:Rule val compose = createComposeRule()
    lateinit var base: String
    lateinit var owner: DraletraApi
    lateinit var slug: String
    val day: LocalDate = LocalDate.now().plusDays(1)
    var loggedOut = false
    var expired = false
    var pendingBooking by mutableStateOf<PendingBookingOpen?>(null)
    var pendingSanction by mutableStateOf<PendingSanctionOpen?>(null)
    var pendingHighlight by mutableStateOf<PendingBookingOpen?>(null)

    val auth: AuthStorage get() = AuthStorage.get(ApplicationProvider.getApplicationContext<Application>())

    @Before fun signIn() = runBlocking {
        base = StubServer.start()
        StubServer.reset()
        val cid = verifiedClient("+380500000001")
        val day = JSONObject().put("open", true).put("start", "09:00").put("end", "18:00")
        val week = JSONObject()
        for (d in listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")) week.put(d, day)
        val s = ClientApi(base, cid).becomeSpecialist("Студія Лана", 60, 30, week)
        slug = s.getString("slug")
        auth.baseUrl = base; auth.slug = slug; auth.token = s.getString("token")
        owner = DraletraApi(base, slug, auth.token)
    }

    /** A client account whose phone was verified by the Telegram link from the server's log. */
    fun verifiedClient(phone: String): String = runBlocking {
        val cid = ClientApi(base).register()
        val v = DraletraApi.clientVerifyStart(base, phone)
        URL(v.getString("verify_url")).readText()
        DraletraApi.clientVerifyFinish(base, v.getString("verify_token"), "secret1", cid)
        cid
    }

    /** A client's own booking (unconfirmed, not by the owner). */
    fun clientBooks(cid: String, phone: String, name: String, date: LocalDate, time: String): Long = runBlocking {
        ClientApi(base, cid).book(slug, date.toString(), time, mapOf("phone" to phone, "name" to name)).getLong("id")
    }

    /** A request from the web booking page: the public book with "no_reserve" (it holds no slot until confirmed). */
    fun webRequest(phone: String, name: String, date: LocalDate, time: String): Long {
        val c = URL("$base/$slug/api/book").openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(JSONObject().put("date", date.toString()).put("time", time).put("no_reserve", true)
            .put("fields", JSONObject().put("phone", phone).put("name", name)).toString().toByteArray()) }
        return JSONObject(c.inputStream.use { it.readBytes().decodeToString() }).getLong("id")
    }

    fun bookings(from: LocalDate = LocalDate.now().minusDays(30)) = runBlocking {
        owner.adminBookings(from.toString()).getJSONArray("bookings").let { a -> List(a.length()) { a.getJSONObject(it) } }
    }

    /** Shows the plan; with [settle] waits for the first load and live refresh before going on. */
    fun show(settle: Boolean = true) = compose.setContent {
        SpecialistDailyPlanScreen(
            onLogout = { loggedOut = true },
            onSessionExpired = { expired = true },
            pendingBooking = pendingBooking,
            onPendingBookingConsumed = { pendingBooking = null },
            pendingSanction = pendingSanction,
            onPendingSanctionConsumed = { pendingSanction = null },
            pendingHighlight = pendingHighlight,
            onPendingHighlightConsumed = { pendingHighlight = null },
        )
    }.also {
        if (settle) { waitFor("Студія Лана"); settle() }
    }

    /** Lets a reload still on its way land. */
    fun settle() { Thread.sleep(800); ShadowLooper.idleMainLooper(); compose.waitForIdle() }

    private val list get() = compose.onAllNodes(hasScrollToIndexAction()).onFirst()

    /** True once a node with [text] is on screen, scrolling the plan list to it if needed. */
    fun reveal(text: String): Boolean =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() ||
            runCatching { list.performScrollToIndex(0).performScrollToNode(hasText(text, substring = true)) }.isSuccess

    fun waitFor(text: String, gone: Boolean = false) = waitUntil { reveal(text) != gone }

    fun waitUntil(check: () -> Boolean) = try {
        compose.waitUntil(20_000) { ShadowLooper.idleMainLooper(); runCatching(check).getOrDefault(false) }
    } catch (e: Throwable) {
        val roots = compose.onAllNodes(isRoot())
        roots.fetchSemanticsNodes().indices.forEach { println(roots[it].printToString()) }
        throw e
    }

    fun node(text: String, i: Int = 0): SemanticsNodeInteraction {
        waitFor(text)
        return compose.onAllNodesWithText(text, substring = true)[i].also { n -> runCatching { n.performScrollTo() } }
    }

    fun inDialog(text: String, i: Int = 0, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring) and hasAnyAncestor(isDialog()))[i]

    /** Clicks through the node's action: dialog content may lie outside the small test window. */
    fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /** The day title's arrow (after the calendar's month arrow). */
    fun dayArrow(symbol: String) {
        list.performScrollToIndex(1)
        val arrows = compose.onAllNodesWithText(symbol)
        arrows[arrows.fetchSemanticsNodes().withIndex().maxBy { it.value.boundsInRoot.top }.index].tap()
    }
    fun nextDay() = dayArrow("▶")
}
