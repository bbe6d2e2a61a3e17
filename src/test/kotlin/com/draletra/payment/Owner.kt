/*
 * Builds test state on StubServer through the app's own API clients: a signed-in specialist, a
 * paid PRO month, seeded payment templates and the payload expected in a pay link. signIn runs the
 * client path in order: register, start phone verification, open the verify link the way a browser
 * would, finish with a password, then become a specialist with every weekday open from 09:00 to
 * 18:00. It stores the returned base URL, slug and token in AuthStorage so screens under test see
 * a logged-in owner, and returns a DraletraApi for the same session. pro reads the slug from
 * AuthStorage, so signIn must come first.
 */
package com.draletra.payment

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.draletra.data.api.ClientApi
import com.draletra.data.api.DraletraApi
import com.draletra.data.auth.AuthStorage
import com.draletra.data.auth.ClientStorage
import com.draletra.payments.NbuQr
import com.draletra.stubs.StubServer
import com.draletra.ui.payment.PayTemplate
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/** An owner session made on the replacement server through the app's own API calls. */
object Owner {
    const val IBAN = "UA213223130000026007233566001"
    const val IBAN2 = "UA903052992990004149123456789"

    /**
     * runBlocking makes each network step finish before the next starts, so the link is opened
     * before verification is finished.
     */
    fun signIn(ctx: Context, phone: String = "+380671112233"): DraletraApi = runBlocking {
        val base = ClientStorage.BASE_URL
        val clientId = ClientApi(base).register()
        val start = DraletraApi.clientVerifyStart(base, phone)
        val token = start.getString("verify_token")
        browse(start.getString("verify_url")) // the link the bot sent
        DraletraApi.clientVerifyFinish(base, token, "secret12", clientId)
        val week = JSONObject()
        listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun").forEach {
            week.put(it, JSONObject().put("open", true).put("start", "09:00").put("end", "18:00"))
        }
        val s = ClientApi(base, clientId).becomeSpecialist("Студія", 30, 30, week)
        // All three session fields are written together, so AuthStorage and the returned api point
        // at the same owner.
        AuthStorage.get(ctx).apply { baseUrl = base; slug = s.getString("slug"); this.token = s.getString("token") }
        DraletraApi(base, s.getString("slug"), s.getString("token"))
    }

    /** What the browser does with a link the app opens. */
    fun browse(url: String) = java.net.URL(url).openStream().use { it.readBytes() }

    /** PRO once paid: a month's payment reaches the server (the test's own call), then "Я оплатив". */
    fun pro(api: DraletraApi) = runBlocking {
        // The payment reaches StubServer directly, before the app's claim asks for PRO.
        StubServer.pay(AuthStorage.get(ApplicationProvider.getApplicationContext<Context>()).slug!!, "month")
        api.proClaim("month")
    }

    fun templates(api: DraletraApi): List<JSONObject> = runBlocking {
        // A missing templates array reads as an empty list.
        val a = api.getPaymentTemplates().optJSONArray("templates") ?: JSONArray()
        (0 until a.length()).map { a.getJSONObject(it) }
    }

    fun seed(api: DraletraApi, vararg t: PayTemplate) = runBlocking {
        api.savePaymentTemplates(JSONArray().also { a ->
            t.forEach {
                a.put(JSONObject().put("id", it.id).put("label", it.label).put("iban", it.iban)
                    .put("recipient_name", it.recipientName).put("recipient_code", it.recipientCode).put("purpose", it.purpose))
            }
        })
    }

    fun tpl(id: String, label: String, iban: String = IBAN) =
        PayTemplate(id, label, iban, "Іваненко Іван", "1234567890", "Оплата послуг")

    /**
     * The amount is in kopecks, with null meaning no amount; payloadOf extracts the part that pay
     * links carry after `d=`.
     */
    fun link(t: PayTemplate, kop: Long?) = NbuQr.payloadOf(NbuQr.buildLink(t.iban, t.recipientName, t.recipientCode, t.purpose, kop))
}
