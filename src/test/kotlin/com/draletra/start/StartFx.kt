package com.draletra.start

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Before
import org.junit.Rule
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl

/** Shared set-up: the replacement server, clean storage, and what a user does (types, taps, opens links). */
abstract class StartFx {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    lateinit var ctx: Context
    val base get() = ClientStorage.BASE_URL
    val store get() = ClientStorage.get(ctx)
    val auth get() = AuthStorage.get(ctx)

    @Before fun fx() {
        StubServer.start(); StubServer.reset()
        ctx = ApplicationProvider.getApplicationContext()
        store.clear(); auth.clear()
        noCredentialProvider(rule.activity)
    }

    /** Credential Manager has no provider here: without its system service its calls fail at once. */
    fun noCredentialProvider(a: android.app.Activity) = listOf(a.baseContext, a.application.baseContext)
        .forEach { Shadow.extract<ShadowContextImpl>(it).removeSystemService(Context.CREDENTIAL_SERVICE) }

    fun has(t: String, sub: Boolean = false) = rule.onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty()
    fun waitText(t: String, sub: Boolean = false) = rule.waitUntil(15_000) { has(t, sub) }
    fun click(t: String, sub: Boolean = false) {
        waitText(t, sub)
        val n = rule.onAllNodesWithText(t, substring = sub)[0]
        runCatching { n.performScrollTo() }
        n.performClick()
    }
    fun type(i: Int, text: String) = rule.onAllNodes(hasSetTextAction())[i].performTextInput(text)

    /** Opens the last link the server "sent", as the user's browser does. */
    fun openLastLink() {
        val url = Regex("https?://\\S+").findAll(StubServer.log().joinToString("\n")).last().value
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().close()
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
