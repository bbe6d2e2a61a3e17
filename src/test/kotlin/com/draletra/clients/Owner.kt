/*
 * Sets up a signed-up business owner on the in-process replacement server for a test. It starts
 * and resets the server, clears the API cache, registers a client, runs phone verification and
 * turns that client into a specialist. The returned session goes into AuthStorage, so screens
 * composed later find it with no arguments. Tests then book through api and read CRM clients as
 * the server holds them. The file also holds the shared Compose waits with a 15-second limit.
 */
package com.draletra.clients

import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.draletra.data.api.ApiCache
import com.draletra.data.api.ClientApi
import com.draletra.data.api.DraletraApi
import com.draletra.data.auth.AuthStorage
import com.draletra.stubs.StubServer
import java.net.URL
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** An owner signed up on the replacement server through the app's own calls, session in AuthStorage. */
class Owner(phone: String = "+380501112233") {
    /**
     * Starting and then resetting gives every Owner a server with no data left over from earlier
     * tests.
     */
    val base = StubServer.start().also { StubServer.reset() }
    val slug: String
    val api: DraletraApi
    val auth: AuthStorage = AuthStorage.get(ApplicationProvider.getApplicationContext())

    init {
        // Clearing the cache keeps screens from showing replies stored during a previous test.
        ApiCache.init(ApplicationProvider.getApplicationContext()); ApiCache.clear()
        val s = runBlocking {
            val cid = ClientApi(base).register()
            val v = DraletraApi.clientVerifyStart(base, phone)
            URL(v.getString("verify_url")).readText() // the owner opens the Telegram link
            DraletraApi.clientVerifyFinish(base, v.getString("verify_token"), "secret1", cid)
            val day = JSONObject().put("open", true).put("start", "08:00").put("end", "20:00")
            // Every weekday gets the same open 08:00–20:00 object, so the default 10:00 bookings
            // fall inside opening hours on any date.
            val week = JSONObject().apply { listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun").forEach { put(it, day) } }
            ClientApi(base, cid).becomeSpecialist("Студія Лана", 30, 90, week)
        }
        slug = s.getString("slug")
        // Storing the session in the shared AuthStorage is what lets screens load this owner's
        // data.
        auth.baseUrl = base; auth.slug = slug; auth.token = s.getString("token")
        api = DraletraApi(base, slug, auth.token)
    }

    /** A booking made by the owner; it creates or updates the CRM client. Returns its id. */
    fun book(name: String, phone: String, days: Long, time: String = "10:00", purpose: String = "Стрижка") =
        runBlocking { api.createBooking(LocalDate.now().plusDays(days).toString(), time, 30, name, phone, purpose) }

    /**
     * first throws NoSuchElementException when no client has exactly this phone, so the number
     * must be given as it was booked.
     */
    fun client(phone: String): JSONObject = runBlocking {
        val arr = api.adminClients().getJSONArray("clients")
        (0 until arr.length()).map { arr.getJSONObject(it) }.first { it.getString("phone") == phone }
    }
}

/**
 * With substring true, any node whose text contains the value counts; waitUntil throws once the 15
 * seconds pass.
 */
fun ComposeContentTestRule.waitText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeContentTestRule.waitFor(cond: () -> Boolean) = waitUntil(15_000) { cond() }

/** Texts of the nodes, in screen order. */
fun SemanticsNodeInteractionCollection.texts() = fetchSemanticsNodes().map {
    // Nodes with no Text give an empty string, and several text parts are joined with the default
    // ", " separator.
    it.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() }.joinToString()
}
