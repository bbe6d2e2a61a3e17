package com.draletra.profile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.draletra.data.api.ClientApi
import com.draletra.data.api.DraletraApi
import com.draletra.data.auth.AuthStorage
import com.draletra.stubs.StubServer
import com.draletra.ui.profile.ProfileScreen
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.net.URL
import java.time.LocalDate
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** A business owner signed in on the device, made through the app's own API against the stub server. */
class Owner(val base: String, val slug: String, val token: String, val phone: String) {
    val api = DraletraApi(base, slug, token)
    fun settings(): JSONObject = runBlocking { api.adminSettings() }
    fun info(): JSONObject = runBlocking { DraletraApi(base, slug).info() }
    /** A month's payment for PRO reaches the server (the test's own call). */
    fun payPro() = StubServer.pay(slug, "month")

    companion object {
        fun create(name: String = "Студія Ліра"): Owner = runBlocking {
            val base = StubServer.start()
            StubServer.reset()
            val phone = "+38067" + (1000000..9999999).random()
            val token = DraletraApi.clientVerifyStart(base, phone).optString("verify_token")
            // The user opens the Telegram link.
            val link = Regex("http\\S+").find(StubServer.log().last { phone in it })!!.value
            URL(link).readText()
            val cid = DraletraApi.clientVerifyFinish(base, token, "secret1", null).optString("client_id")
            val week = JSONObject()
            listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun").forEachIndexed { i, d ->
                week.put(d, JSONObject().put("open", i < 5).put("start", "09:00").put("end", "18:00"))
            }
            val s = ClientApi(base, cid).becomeSpecialist(name, 30, 30, week)
            AuthStorage.get(ApplicationProvider.getApplicationContext()).apply {
                baseUrl = base; slug = s.getString("slug"); this.token = s.getString("token")
                businessName = null; avatarUrl = ""; avatarEmoji = ""
            }
            Owner(base, s.getString("slug"), s.getString("token"), phone)
        }
    }
}

/** ProfileScreen as MainScaffold shows it, for a fresh owner, with the few steps a user takes. */
abstract class ProfileUi {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    lateinit var o: Owner
    var logouts = 0
    var toClient = 0
    var expired = 0

    @Before fun newOwner() { o = Owner.create() }

    fun show() = rule.setContent {
        var open by remember { mutableStateOf(false) }
        ProfileScreen(onLogout = { logouts++ }, onBack = {}, formEditorOpen = open, onFormEditorOpenChanged = { open = it },
            onSwitchToClient = { toClient++ }, onSessionExpired = { expired++ })
    }
    fun until(c: () -> Boolean) = rule.waitUntil(10_000) { c() }
    fun has(t: String, substring: Boolean = false) = rule.onAllNodesWithText(t, substring).fetchSemanticsNodes().isNotEmpty()
    fun click(t: String) { until { has(t) }; field(t, rule.onAllNodesWithText(t)[0]).performClick() }
    /** Scrolled into view where it sits in a scrolling column (not in dialogs or bars). */
    fun field(t: String, n: SemanticsNodeInteraction = rule.onNodeWithText(t)) = n.also { runCatching { it.performScrollTo() } }
    /** The next started picker gets [uri] back. */
    fun pick(uri: Uri) {
        val req = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
    /** The date typed into the date picker's text mode. */
    fun pickDate(d: LocalDate) {
        // The tap layer over the read-only date field: clickable, with neither text nor role.
        tap(rule.onNode(hasClickAction() and hasAnySibling(hasText("Дата")) and !hasText("", substring = true) and
            !SemanticsMatcher.keyIsDefined(SemanticsProperties.Role)))
        rule.onNodeWithContentDescription("text input mode", substring = true, ignoreCase = true).performClick()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("%02d%02d%d".format(d.monthValue, d.dayOfMonth, d.year))
        click("Обрати")
    }
    /** A click through the semantics action, for small icon buttons and overlays. */
    fun tap(n: SemanticsNodeInteraction) { n.performSemanticsAction(SemanticsActions.OnClick) }
    fun role(r: Role) = SemanticsMatcher.expectValue(SemanticsProperties.Role, r)
    fun shown(d: LocalDate) = "%02d.%02d.%d".format(d.dayOfMonth, d.monthValue, d.year)
    /** Blurs the focused field by focusing the business name. */
    fun blur() { if (!has("Назва бізнесу")) click("🏢 Мій бізнес"); field("Назва бізнесу").performClick() }
}
