/*
 * Sets up every client-mode UI test: before each test it starts and resets StubServer and clears
 * both the client and the business-login storage, so the app starts with no stored client. Tests
 * then build their data through the app's own ClientApi and DraletraApi against
 * ClientStorage.BASE_URL, and only after that call show() to compose ClientScaffold. The text
 * helpers poll for up to 15 seconds before acting, because the screen fills in from network calls.
 * business() builds on verified(), because a business is created by a client whose phone is
 * confirmed.
 */
package com.draletra.client

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.draletra.MainLooperToast
import com.draletra.data.api.ClientApi
import com.draletra.data.api.DraletraApi
import com.draletra.data.auth.AuthStorage
import com.draletra.data.auth.ClientStorage
import com.draletra.stubs.StubServer
import com.draletra.ui.client.ClientScaffold
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Before
import org.junit.Rule
import org.robolectric.annotation.Config

/** Client mode as MainActivity shows it, against the replacement server; data made through the app's API. */
@Config(shadows = [MainLooperToast::class])
abstract class ClientFx {
    /**
     * Compose rule over a plain ComponentActivity; show() sets its content, and tests wrap
     * rule.activity in Robolectric shadows to read the intents it starts.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    lateinit var ctx: Context
    val base get() = ClientStorage.BASE_URL
    /**
     * Looked up again on each access, after ctx has been set.
     */
    val store get() = ClientStorage.get(ctx)

    @Before fun fx() {
        // Reset right after start, so each test begins against an empty server state.
        StubServer.start(); StubServer.reset()
        ctx = ApplicationProvider.getApplicationContext()
        // Clearing both storages makes the scaffold's first composition behave like a fresh
        // install.
        store.clear(); AuthStorage.get(ctx).clear()
    }

    fun show() = rule.setContent { ClientScaffold(onGoBusiness = {}) }
    /**
     * Counts matches instead of asserting, so it can be polled inside waitUntil and used for
     * absence checks without throwing.
     */
    fun has(t: String, sub: Boolean = false) = rule.onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty()
    fun waitText(t: String, sub: Boolean = false) = rule.waitUntil(15_000) { has(t, sub) }
    fun click(t: String, sub: Boolean = false) {
        // The scroll is wrapped in runCatching because a node outside any scrollable container
        // rejects performScrollTo, and the click must still happen; onNodeWithText here needs
        // exactly one match.
        waitText(t, sub); rule.onNodeWithText(t, substring = sub).apply { runCatching { performScrollTo() } }.performClick()
    }
    /** Scrolls my businesses' lazy list to [t]. */
    fun lazyTo(t: String) { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(t, substring = true)) }

    /** The day row's ▶ (the month calendar's comes first), once today's slots are in. */
    fun nextDay() {
        // Any text containing ":00" means a slot row is shown; the other text is the no-booking
        // message, so either one shows the day row has loaded.
        rule.waitUntil(15_000) { has(":00", true) || has("На цей день запис недоступний") }
        // waitForIdle lets the day change settle before the caller looks for the new day's slots.
        rule.onAllNodesWithText("▶")[1].apply { performScrollTo() }.performClick(); rule.waitForIdle()
    }

    /** A client whose phone is confirmed by the Telegram link the server logs; returns its id. */
    fun verified(phone: String): String = runBlocking {
        // Registers an anonymous client first; its id is passed to the finish call to be linked to
        // the phone.
        val id = ClientApi(base).register()
        // The response carries verify_url, opened below, and verify_token, used to finish.
        val v = DraletraApi.clientVerifyStart(base, phone)
        // A plain GET on verify_url confirms the phone on the server, as opening the link would;
        // the body is closed unread.
        OkHttpClient().newCall(Request.Builder().url(v.getString("verify_url")).build()).execute().close()
        // If the finish response has a blank or missing client_id, the freshly registered id is
        // returned instead.
        DraletraApi.clientVerifyFinish(base, v.getString("verify_token"), "secret1", id).optString("client_id").ifBlank { id }
    }

    /** Another user's business, open 09:00-18:00 every day with 60-minute slots; [settings] through its owner. */
    fun business(name: String, phone: String, settings: JSONObject? = null): Pair<String, DraletraApi> = runBlocking {
        // All seven weekday keys below get this same JSONObject, so every day has identical hours.
        val day = JSONObject().put("open", true).put("start", "09:00").put("end", "18:00")
        val week = JSONObject().apply { listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun").forEach { put(it, day) } }
        // The response carries slug and token, which together make the owner's DraletraApi.
        val r = ClientApi(base, verified(phone)).becomeSpecialist(name, 60, 60, week)
        val api = DraletraApi(base, r.getString("slug"), r.getString("token"))
        // Settings are saved only when given, after the business exists.
        settings?.let { api.saveSettings(it) }
        r.getString("slug") to api
    }

    /** This device's anonymous client, stored as the app stores it. */
    fun client(): ClientApi = runBlocking { ClientApi(base, ClientApi(base).register().also { store.clientId = it }) }

    /**
     * Builds a settings body with form_fields from (id, label, required) triples; every field is
     * type text and enabled, e.g. Triple("name", "Ім'я", true) gives
     * {"id":"name","label":"Ім'я","type":"text","required":true,"enabled":true}.
     */
    fun form(vararg f: Triple<String, String, Boolean>) = JSONObject().put("form_fields", JSONArray().apply {
        f.forEach { (id, label, req) -> put(JSONObject().put("id", id).put("label", label).put("type", "text").put("required", req).put("enabled", true)) }
    })
}
