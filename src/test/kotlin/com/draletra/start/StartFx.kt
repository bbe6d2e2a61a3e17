package com.draletra.start

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.draletra.data.api.ClientApi
import com.draletra.data.api.DraletraApi
import com.draletra.data.auth.AuthStorage
import com.draletra.data.auth.ClientStorage
import com.draletra.stubs.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Request
import org.json.JSONObject
import org.junit.Before
import org.junit.Rule
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl

/** Shared set-up (a screen as its caller shows it, or MainActivity as the host starts it): the replacement server, clean storage, and what a user does (types, taps, opens links). */
abstract class StartFx<R : ComposeTestRule>(rule: R) {
    @get:Rule val rule = rule
    lateinit var ctx: Context
    val base get() = ClientStorage.BASE_URL
    val store get() = ClientStorage.get(ctx)
    val auth get() = AuthStorage.get(ctx)

    @Before fun fx() {
        StubServer.start(); StubServer.reset()
        ctx = ApplicationProvider.getApplicationContext()
        store.clear(); auth.clear()
    }

    /** Credential Manager has no provider here: without its system service its calls fail at once. */
    fun noCredentialProvider(a: android.app.Activity) = listOf(a.baseContext, a.application.baseContext)
        .forEach { Shadow.extract<ShadowContextImpl>(it).removeSystemService(Context.CREDENTIAL_SERVICE) }

    fun has(t: String, sub: Boolean = false) = rule.onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty()
    fun waitText(t: String, sub: Boolean = false) = rule.waitUntil(15_000) { has(t, sub) }
    /** Taps the [i]-th node with text [t] (a negative [i] counts from the end, e.g. a dialog's button). */
    fun click(t: String, sub: Boolean = false, i: Int = 0) {
        waitText(t, sub)
        val all = rule.onAllNodesWithText(t, substring = sub)
        val n = all[if (i < 0) all.fetchSemanticsNodes().size + i else i]
        runCatching { n.performScrollTo() }
        n.performClick()
    }
    fun type(i: Int, text: String) {
        rule.waitUntil(15_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > i }
        rule.onAllNodes(hasSetTextAction())[i].performTextInput(text)
    }

    fun lastLink() = Regex("https?://\\S+").findAll(StubServer.log().joinToString("\n")).last().value

    /** Opens the last link the server "sent", as the user's browser does. */
    fun openLastLink() = OkHttpClient().newCall(Request.Builder().url(lastLink()).build()).execute().close()

    /** What the Telegram bot does on "Увійти в застосунок": the server sends a magic link. */
    fun requestMagicLink(phone: String): String {
        OkHttpClient().newCall(Request.Builder().url("$base/api/mobile/magic-link")
            .post(JSONObject().put("phone", phone).toString().toRequestBody("application/json".toMediaType())).build()).execute().close()
        return lastLink()
    }

    /** A client whose phone is confirmed through the verify link, with a password (not stored on this device). */
    fun client(phone: String, pw: String = "secret1"): ClientApi = runBlocking {
        val id = ClientApi(base).register()
        val v = DraletraApi.clientVerifyStart(base, phone)
        openLastLink()
        val p = DraletraApi.clientVerifyFinish(base, v.getString("verify_token"), pw, id)
        ClientApi(base, p.optString("client_id").ifBlank { id })
    }

    /** A specialist: a client with a business made by become-specialist. */
    fun specialist(phone: String, name: String = "Студія Альфа"): JSONObject = runBlocking {
        val day = JSONObject().put("open", true).put("start", "09:00").put("end", "18:00")
        val week = JSONObject().apply { listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun").forEach { put(it, day) } }
        client(phone).becomeSpecialist(name, 60, 30, week)
    }
}
