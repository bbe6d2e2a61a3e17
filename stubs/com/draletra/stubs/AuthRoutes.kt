// Stands in for the app's server, which cannot be had here: registration, phone verification (the
// Telegram link), client and platform login, magic links, account lookup, feedback and uploads.
package com.draletra.stubs

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

private const val VERIFY_TTL_MS = 15 * 60 * 1000L
private const val MAGIC_TTL_MS = 15 * 60 * 1000L
internal const val RESTORE_MS = 60L * 24 * 3600 * 1000

private fun StubServer.phoneOf(r: Req): String {
    val phone = r.str("phone")
    if (!PHONE.matches(phone)) throw Http(400, "Невірний номер телефону (+380XXXXXXXXX)")
    return phone
}

private fun checkPassword(pw: String) {
    if (pw.length < 6) throw Http(400, "Пароль має містити щонайменше 6 символів")
}

/** Account of a verified phone with its password set; [clientId] (an anonymous device id) is joined to it. */
internal fun State.claimPhone(phone: String, clientId: String?): Account {
    val dev = account(clientId)
    var a = accountByPhone(phone)
    if (a == null) {
        a = if (dev != null && dev.phone == null) dev else Account("c_" + randHex(16)).also { accounts[it.id] = it }
        a.phone = phone
        businesses.values.filter { it.ownerClient == a.id && it.ownerPhone.isBlank() }.forEach { it.ownerPhone = phone }
    } else if (dev != null && dev !== a && dev.phone == null) merge(dev, a)
    a.deletedAt = null
    return a
}

/** Moves what an anonymous device id holds into [into]; the old id keeps working as an alias. */
internal fun State.merge(from: Account, into: Account) {
    for (s in from.active) if (s !in into.active && s !in into.blocked) into.active.add(s)
    into.archived.addAll(from.archived); into.blocked.addAll(from.blocked)
    into.fcm.addAll(from.fcm)
    if (into.name.isBlank()) into.name = from.name
    if (into.avatar.isBlank()) into.avatar = from.avatar
    if (into.avatarUrl.isBlank()) into.avatarUrl = from.avatarUrl
    bookings.values.filter { it.client == from.id }.forEach { it.client = into.id }
    businesses.values.filter { it.ownerClient == from.id }.forEach { it.ownerClient = into.id; if (it.ownerPhone.isBlank()) it.ownerPhone = into.phone ?: "" }
    accounts.remove(from.id)
    alias.entries.filter { it.value == from.id }.forEach { it.setValue(into.id) }
    alias[from.id] = into.id
}

private fun State.session(b: Business): JSONObject {
    val t = "t_" + randHex(32)
    b.tokens.add(t)
    return JSONObject().put("token", t).put("auth_token", t).put("slug", b.slug).put("business_name", b.name)
}

private fun State.login(r: Req): Account {
    val phone = r.str("phone")
    val a = accountByPhone(phone)
    if (a == null || passwords[phone] == null || passwords[phone] != r.body.optString("password"))
        throw Http(401, "Невірний номер або пароль")
    return a
}

private fun State.ownerLogin(r: Req, restore: Boolean): JSONObject {
    val phone = r.str("phone")
    if (passwords[phone] == null || passwords[phone] != r.body.optString("password"))
        throw Http(401, "Невірний номер або пароль")
    val b = businessByPhone(phone) ?: throw Http(404, "Для цього номера немає бізнесу")
    val del = b.deletedAt
    if (del != null) {
        if (System.currentTimeMillis() - del > RESTORE_MS) throw Http(410, "Бізнес видалено остаточно")
        if (!restore) throw Http(403, "Бізнес видалено. Відновіть його входом через «Відновити»")
        b.deletedAt = null
    }
    return session(b)
}

/** A readable slug from the business name (Ukrainian letters transliterated), unique. */
internal fun State.newSlug(name: String): String {
    val tr = mapOf('а' to "a", 'б' to "b", 'в' to "v", 'г' to "h", 'ґ' to "g", 'д' to "d", 'е' to "e", 'є' to "ie",
        'ж' to "zh", 'з' to "z", 'и' to "y", 'і' to "i", 'ї' to "i", 'й' to "i", 'к' to "k", 'л' to "l", 'м' to "m",
        'н' to "n", 'о' to "o", 'п' to "p", 'р' to "r", 'с' to "s", 'т' to "t", 'у' to "u", 'ф' to "f", 'х' to "kh",
        'ц' to "ts", 'ч' to "ch", 'ш' to "sh", 'щ' to "shch", 'ь' to "", 'ю' to "iu", 'я' to "ia", 'ы' to "y", 'э' to "e", 'ё' to "e", 'ъ' to "")
    val raw = name.lowercase().map { c -> tr[c] ?: if (c in 'a'..'z' || c in '0'..'9') c.toString() else "-" }
        .joinToString("").replace(Regex("-+"), "-").trim('-').take(30).ifBlank { "biz" }
    val base = if (raw == "api" || raw == "uploads") "$raw-1" else raw
    var s = base
    var n = 2
    while (businesses.containsKey(s)) s = "$base-${n++}"
    return s
}

private fun bodyHasSetup(b: JSONObject) = b.optString("name", "").isNotBlank()

internal fun StubServer.authRoutes() {
    route("POST", "/api/client/register") {
        val a = Account("c_" + randHex(16))
        st.accounts[a.id] = a
        json(JSONObject().put("client_id", a.id))
    }

    // Telegram verification: the link the bot would send; opening it marks the token verified.
    route("POST", "/api/client/verify/start") { r ->
        val phone = phoneOf(r)
        val v = Verify("v_" + randHex(24), phone)
        st.verifies[v.token] = v
        val link = "${base()}/v/${v.token}"
        send("telegram", phone, "Підтвердіть номер у Draletra: $link")
        json(JSONObject().put("verify_token", v.token).put("verify_url", link))
    }
    route("GET", "/v/{token}") { r ->
        val v = st.verifies[r.p["token"]] ?: return@route html(404, "Посилання недійсне")
        if (v.status == "pending" && System.currentTimeMillis() - v.createdMs > VERIFY_TTL_MS) v.status = "expired"
        when (v.status) {
            "expired" -> html(410, "Посилання застаріло")
            else -> { if (v.status == "pending") v.status = "verified"; html(200, "Номер ${v.phone} підтверджено. Поверніться в застосунок.") }
        }
    }
    route("GET", "/api/client/verify/check") { r ->
        val v = st.verifies[r.query["token"] ?: ""]
            ?: return@route json(JSONObject().put("status", "not_found").put("error", "Токен не знайдено"), 404)
        if (v.status == "pending" && System.currentTimeMillis() - v.createdMs > VERIFY_TTL_MS) v.status = "expired"
        json(JSONObject().put("status", if (v.status == "used") "verified" else v.status))
    }
    route("POST", "/api/client/verify/finish") { r ->
        val v = st.verifies[r.str("token")] ?: throw Http(404, "Токен не знайдено")
        if (v.status == "pending" && System.currentTimeMillis() - v.createdMs > VERIFY_TTL_MS) v.status = "expired"
        when (v.status) {
            "pending" -> throw Http(409, "Номер ще не підтверджено в Telegram")
            "expired" -> throw Http(410, "Час підтвердження минув, почніть знову")
            "used" -> throw Http(409, "Токен уже використано")
        }
        val pw = r.body.optString("password")
        checkPassword(pw)
        v.status = "used"
        val a = st.claimPhone(v.phone, r.str("client_id"))
        st.passwords[v.phone] = pw
        json(st.profile(a))
    }
    // Firebase phone auth: the phone is the ID token's phone_number claim.
    route("POST", "/api/client/verify-firebase") { r ->
        val phone = try {
            val part = r.str("idToken").split('.')[1]
            JSONObject(String(Base64.getUrlDecoder().decode(part.trimEnd('=')))).optString("phone_number", "")
        } catch (e: Exception) { "" }
        if (!PHONE.matches(phone)) throw Http(401, "Недійсний токен Firebase")
        val pw = r.body.optString("password")
        checkPassword(pw)
        val a = st.claimPhone(phone, r.str("client_id"))
        st.passwords[phone] = pw
        json(st.profile(a))
    }
    route("POST", "/api/client/login") { r ->
        val a = st.login(r)
        if (a.deletedAt != null) throw Http(403, "Акаунт видалено. Відновіть його входом через «Відновити»")
        json(st.profile(st.claimPhone(a.phone!!, r.str("client_id"))))
    }
    route("POST", "/api/client/restore") { r ->
        val a = st.login(r)
        val del = a.deletedAt
        if (del != null && System.currentTimeMillis() - del > RESTORE_MS) throw Http(410, "Акаунт видалено остаточно")
        json(st.profile(st.claimPhone(a.phone!!, r.str("client_id"))))
    }

    route("POST", "/api/platform/login") { r -> json(st.ownerLogin(r, restore = false)) }
    route("POST", "/api/platform/restore") { r -> json(st.ownerLogin(r, restore = true)) }
    route("POST", "/api/platform/become-specialist") { r ->
        val a = st.account(r.header("x-client-id")) ?: throw Http(401, "Невідомий клієнт")
        val phone = a.phone ?: ""
        val existing = st.businessOf(a)?.takeIf { it.deletedAt == null }
        if (!bodyHasSetup(r.body)) {
            json(st.session(existing ?: throw Http(404, "Бізнес для цього номера не знайдено")))
        } else {
            if (existing != null) throw Http(409, "Для цього номера вже є бізнес")
            st.businesses.values.filter { (phone.isNotBlank() && it.ownerPhone == phone) || it.ownerClient == a.id }
                .forEach { st.businesses.remove(it.slug) }
            val name = r.str("name")
            val b = Business(st.newSlug(name), phone)
            b.ownerClient = a.id
            b.s.put("business_name", name).put("address", "")
                .put("slot_minutes", r.body.optInt("slot_minutes", 30).takeIf { it > 0 } ?: 30)
                .put("max_booking_days", r.body.optInt("max_booking_days", 30).takeIf { it > 0 } ?: 30)
                .put("weekday_schedule", r.body.optJSONObject("weekday_schedule")?.takeIf { it.length() > 0 } ?: defaultSchedule())
                .put("date_overrides", JSONArray())
                .put("bookings_paused", false).put("pause_message", "")
                .put("avatar_url", "").put("avatar_emoji", "")
                .put("form_fields", defaultFormFields()).put("service_presets", JSONArray())
                .put("client_fields", JSONArray())
            st.businesses[b.slug] = b
            if (b.slug !in a.active) a.active.add(0, b.slug)
            // invite link register?ref=<client_id>: the inviting client gets the new business
            st.account(r.str("ref"))?.takeIf { it !== a }?.let { inv ->
                if (b.slug !in inv.active && b.slug !in inv.blocked) inv.active.add(b.slug)
                if (!inv.muted) st.push(inv.fcm, JSONObject().put("type", "referral_joined").put("title", "Ваш спеціаліст приєднався")
                    .put("text", "$name тепер у Draletra — записуйтесь онлайн"))
            }
            json(st.session(b))
        }
    }

    route("POST", "/api/account/lookup") { r ->
        val phone = r.str("phone")
        val a = st.accountByPhone(phone)
        // A business deleted less than 60 days ago still counts: its login offers the restore.
        val b = st.businessByPhone(phone)?.takeIf { it.deletedAt.let { d -> d == null || System.currentTimeMillis() - d <= RESTORE_MS } }
        json(JSONObject().put("exists", a != null).put("hasPassword", st.passwords.containsKey(phone))
            .put("isSpecialist", b != null).put("noBusiness", b == null)
            .put("isSpecialistAccount", b != null).put("name", a?.name ?: ""))
    }

    // What the Telegram bot does on "Увійти в застосунок": a one-time magic link for the owner.
    route("POST", "/api/mobile/magic-link") { r ->
        val phone = phoneOf(r)
        val b = st.businessByPhone(phone)?.takeIf { it.deletedAt == null } ?: throw Http(404, "Для цього номера немає бізнесу")
        val t = "m_" + randHex(24)
        st.magic[t] = b.slug to System.currentTimeMillis()
        send("telegram", phone, "Увійти в застосунок: https://appointments.example/m/$t")
        ok()
    }
    route("POST", "/api/mobile/exchange") { r ->
        val (slug, at) = st.magic.remove(r.str("token")) ?: throw Http(401, "Посилання недійсне або вже використане")
        val b = st.businesses[slug]?.takeIf { it.deletedAt == null } ?: throw Http(404, "Бізнес не знайдено")
        if (System.currentTimeMillis() - at > MAGIC_TTL_MS) throw Http(401, "Посилання застаріло")
        json(st.session(b))
    }

    // Uploads: raw image/jpeg bodies, served back as images.
    route("POST", "/api/feedback/upload") { r ->
        val key = st.upload(r.raw)
        json(JSONObject().put("key", key).put("url", "/uploads/$key.jpg"))
    }
    route("GET", "/uploads/{file}") { r ->
        val bytes = st.uploads[r.p["file"]!!.substringBefore('.')] ?: throw Http(404, "Файл не знайдено")
        Resp(200, "image/jpeg", bytes)
    }

    // The developers' side of the feedback threads (their console in the real service).
    route("POST", "/api/dev/feedback/{id}/reply") { r ->
        val t = st.threads[r.p["id"]] ?: throw Http(404, "Обговорення не знайдено")
        if (r.str("text").isNotBlank()) {
            t.messages.put(JSONObject().put("from", "dev").put("text", r.str("text")).put("at", nowIso()).put("attachments", JSONArray()))
            t.unread = true
        }
        t.status = r.str("status").ifBlank { if (t.status == "new") "in_progress" else t.status }
        val tokens = if (t.owner.startsWith("c:")) st.account(t.owner.drop(2))?.takeIf { !it.muted }?.fcm ?: emptySet()
            else st.businesses[t.owner.drop(2)]?.fcm ?: emptySet()
        st.push(tokens, JSONObject().put("type", "feedback_reply").put("thread_id", t.id))
        json(threadJson(t))
    }
}

// ── feedback threads (client and owner) ────────────────────────────────────────────────

internal fun threadJson(t: Thread) = JSONObject().put("id", t.id).put("category", t.category).put("status", t.status)
    .put("user_unread", t.unread).put("created_at", t.createdAt).put("messages", JSONArray(t.messages.toString()))

internal fun State.feedbackList(owner: String) =
    JSONObject().put("threads", JSONArray(threads.values.filter { it.owner == owner }.reversed().map { threadJson(it) }))

internal fun State.feedbackSubmit(owner: String, r: Req): Resp {
    val text = r.str("text")
    val keys = r.body.optJSONArray("attachment_keys") ?: JSONArray()
    if (text.isBlank() && keys.length() == 0) throw Http(400, "Напишіть повідомлення")
    val att = JSONArray()
    for (i in 0 until keys.length()) {
        val k = keys.optString(i)
        if (!uploads.containsKey(k)) throw Http(400, "Вкладення не знайдено")
        att.put(JSONObject().put("key", k).put("url", "/uploads/$k.jpg"))
    }
    val tid = r.str("thread_id")
    val t = if (tid.isNotBlank()) {
        val t = threads[tid]?.takeIf { it.owner == owner } ?: throw Http(404, "Обговорення не знайдено")
        if (t.status == "resolved") throw Http(409, "Обговорення закрито")
        t
    } else {
        val cat = r.str("category").takeIf { it in setOf("bug", "idea", "opinion") } ?: "opinion"
        Thread("f" + (threads.size + 1) + randHex(6), owner, cat).also { threads[it.id] = it }
    }
    t.messages.put(JSONObject().put("from", "user").put("text", text).put("at", nowIso()).put("attachments", att)
        .put("platform", r.str("platform")).put("app_version", r.str("app_version")).put("context", r.str("context")))
    StubServer.send("mail", "feedback", "[${t.category}] ${t.id}: $text")
    return ok(JSONObject().put("thread", threadJson(t)))
}

internal fun State.feedbackSeen(owner: String, id: String): Resp {
    val t = threads[id]?.takeIf { it.owner == owner } ?: throw Http(404, "Обговорення не знайдено")
    t.unread = false
    return ok()
}

internal fun defaultSchedule(): JSONObject {
    val o = JSONObject()
    for (d in listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun"))
        o.put(d, JSONObject().put("open", d != "sat" && d != "sun").put("start", "09:00").put("end", "18:00"))
    return o
}

internal fun defaultFormFields() = JSONArray()
    .put(JSONObject().put("id", "name").put("label", "Ім'я").put("type", "text").put("required", true)
        .put("enabled", true).put("builtin", true).put("locked", true).put("icon", "👤"))
    .put(JSONObject().put("id", "phone").put("label", "Телефон").put("type", "tel").put("required", true)
        .put("enabled", true).put("builtin", true).put("locked", true).put("icon", "📞"))
    .put(JSONObject().put("id", "purpose").put("label", "Мета візиту").put("type", "text").put("required", false)
        .put("enabled", true).put("builtin", true).put("locked", false).put("icon", "📝"))
