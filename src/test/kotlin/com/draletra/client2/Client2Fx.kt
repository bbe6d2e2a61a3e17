package com.draletra.client2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.draletra.MainLooperToast
import com.draletra.data.api.ClientApi
import com.draletra.data.api.DraletraApi
import com.draletra.data.auth.AuthStorage
import com.draletra.data.auth.ClientStorage
import com.draletra.stubs.StubServer
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Client-mode screens as ClientScaffold shows them (on a phone-sized screen), against the replacement server; data made through the app's API. */
@Config(qualifiers = "w400dp-h900dp", shadows = [MainLooperToast::class])
abstract class Client2Fx {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    lateinit var ctx: Context
    val base get() = ClientStorage.BASE_URL
    val store get() = ClientStorage.get(ctx)
    val auth get() = AuthStorage.get(ctx)
    val tomorrow: String get() = LocalDate.now().plusDays(1).toString()

    @Before fun fx() {
        StubServer.start(); StubServer.reset()
        ctx = ApplicationProvider.getApplicationContext()
        store.clear(); auth.clear()
    }

    fun has(t: String, sub: Boolean = false) = rule.onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty()
    /** Waits for [t], scrolling lazy lists to it (their rows off screen are not composed). */
    fun waitText(t: String, sub: Boolean = false) = rule.waitUntil(15_000) {
        has(t, sub) || rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.any { i ->
            runCatching { rule.onAllNodes(hasScrollToNodeAction())[i].performScrollToNode(hasText(t, substring = sub)) }.isSuccess
        }
    }
    fun waitGone(t: String, sub: Boolean = false) = rule.waitUntil(15_000) { !has(t, sub) }
    fun click(t: String, sub: Boolean = false, i: Int = 0) {
        waitText(t, sub)
        val n = rule.onAllNodesWithText(t, substring = sub)[i]
        runCatching { n.performScrollTo() }
        n.performClick()
    }
    fun waitFor(cond: () -> Boolean) = rule.waitUntil(15_000) { runBlocking { runCatching(cond).getOrDefault(false) } }

    /** A plain HTTP call to the server, as a browser or the developers' console makes it. */
    fun http(method: String, url: String, body: JSONObject? = null): String =
        OkHttpClient().newCall(Request.Builder().url(url)
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType())).build())
            .execute().use { it.body!!.string() }

    /** The last link the server "sent" (Telegram/mail). */
    fun lastLink(): String = Regex("https?://\\S+").findAll(StubServer.log().joinToString("\n")).last().value

    /** A client with a phone confirmed by the Telegram link and a password; stored on this device when [mine]. */
    fun client(phone: String, pw: String = "secret1", mine: Boolean = true): ClientApi = runBlocking {
        val id = ClientApi(base).register()
        val v = DraletraApi.clientVerifyStart(base, phone)
        http("GET", lastLink())
        val p = DraletraApi.clientVerifyFinish(base, v.getString("verify_token"), pw, id)
        val cid = p.optString("client_id").ifBlank { id }
        if (mine) { store.clientId = cid; store.phone = phone; store.name = p.optString("name") }
        ClientApi(base, cid)
    }

    /** A business of another user, open every day 09:00-18:00 with 60-minute slots. */
    fun business(name: String, phone: String): Pair<String, DraletraApi> = runBlocking {
        val day = JSONObject().put("open", true).put("start", "09:00").put("end", "18:00")
        val week = JSONObject().apply { listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun").forEach { put(it, day) } }
        val r = client(phone, mine = false).becomeSpecialist(name, 60, 60, week)
        r.getString("slug") to DraletraApi(base, r.getString("slug"), r.getString("token"))
    }

    fun book(api: ClientApi, slug: String, date: String, time: String, phone: String, purpose: String = "Стрижка") = runBlocking {
        api.book(slug, date, time, mapOf("name" to "Оля", "phone" to phone, "purpose" to purpose))
    }

    /** My bookings as the server lists them. */
    fun mine(api: ClientApi) = runBlocking { api.myBookings() }

    /** Answers the next started activity-for-result (picker, document) with [uri]. */
    fun answerPicker(uri: Uri) {
        val act = shadowOf(rule.activity)
        rule.waitUntil(15_000) { act.peekNextStartedActivityForResult() != null }
        val req = act.nextStartedActivityForResult
        act.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** A small real JPEG file (written by the JDK), as a picked photo. */
    fun jpeg(): Uri {
        val f = File(ctx.cacheDir, "pic${System.nanoTime()}.jpg")
        val img = java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB)
        javax.imageio.ImageIO.write(img, "jpg", f)
        return Uri.fromFile(f)
    }
}
