// Stands in for the app's server, which cannot be had here: the owner's admin endpoints
// (/{slug}/api/admin/**, x-auth-token): plan, bookings, cancellations, CRM, settings, PRO,
// payment templates, avatar, feedback, FCM tokens, exports and deletion.
package com.draletra.stubs

import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

private const val GRACE_DAYS = 7L
private val STATUSES = setOf("normal", "blocked", "pending", "visited", "no_show")

internal fun State.owner(r: Req): Business {
    val b = businesses[r.p["slug"] ?: ""]?.takeIf { it.deletedAt == null } ?: throw Http(404, "Бізнес не знайдено")
    val t = r.header("x-auth-token")
    if (t.isBlank() || t !in b.tokens) throw Http(401, "Сесія завершилась — увійдіть знову")
    return b
}

private fun State.booking(b: Business, id: String?): Booking =
    bookings[id?.toLongOrNull() ?: -1]?.takeIf { it.slug == b.slug } ?: throw Http(404, "Запис не знайдено")

/** The app user behind a booking: the one who booked, else the account with that phone. */
internal fun State.userOf(bk: Booking): Account? =
    accounts[bk.client ?: ""] ?: accounts.values.firstOrNull { it.phone != null && it.phone == bk.phone }

internal fun State.ownerBooking(bk: Booking): JSONObject {
    val a = userOf(bk)
    val verified = a?.phone != null && a.phone == bk.phone
    return JSONObject().put("id", bk.id).put("date", bk.date).put("time", bk.time).put("duration_minutes", bk.duration)
        .put("name", bk.name).put("phone", bk.phone).put("purpose", bk.purpose).put("extras", JSONObject(bk.extras.toString()))
        .put("app_avatar", a?.avatar ?: "").put("app_avatar_url", a?.avatarUrl ?: "")
        .put("client_eta", bk.eta).put("client_eta_minutes", bk.etaMinutes).put("no_reserve", bk.noReserve)
        .put("client_mark", bk.clientMark).put("client_stars", bk.clientStars).put("client_verified", verified)
        .put("confirmed", bk.confirmed).put("created_at", bk.createdAt).put("created_by", bk.createdBy)
        .put("telegram_chat_id", if (verified) "tg" + a!!.phone!!.drop(1) else "")
}

private fun cancelJson(c: Cancel) = JSONObject().put("id", c.id).put("name", c.b.name).put("phone", c.b.phone)
    .put("date", c.b.date).put("time", c.b.time).put("duration_minutes", c.b.duration).put("purpose", c.b.purpose)
    .put("cancelled_at", c.at)

/** Refuses a time that overlaps another booking of the day. */
private fun State.checkFree(b: Business, date: String, time: Int, dur: Int, except: Long) {
    val clash = bookingsOf(b.slug).any { it.id != except && it.holds && it.date == date && (mins(it.time) ?: -1).let { s -> s < time + dur && time < s + it.duration } }
    if (clash) throw Http(409, "Цей час перетинається з іншим записом")
}

internal fun Business.proState(): String {
    val p = paidUntil ?: return "off"
    return when {
        !today().isAfter(p) -> "active"
        !today().isAfter(p.plusDays(GRACE_DAYS)) -> "grace"
        else -> "off"
    }
}

private fun Business.proJson(): JSONObject = JSONObject().put("state", proState()).put("paid_until", paidUntil?.toString() ?: "")
    .put("gates_enabled", true).put("prices", JSONObject().put("month", 199).put("year", 1990))
    .put("configured", true).put("pay_month", "/$slug/pro/pay?period=month").put("pay_year", "/$slug/pro/pay?period=year")
    .put("purpose", "Draletra PRO $slug").put("auto_verify", true).put("claims", JSONArray(claims))

private fun Business.proAllowed() = proState() != "off"

internal fun State.crmJson(b: Business, c: Crm): JSONObject {
    val bs = bookingsOf(b.slug).filter { it.phone == c.phone }
    val t = today().toString()
    val seen = bs.filter { it.date <= t }.maxOfOrNull { it.date + "T" + it.time } ?: ""
    val a = accounts.values.firstOrNull { it.phone == c.phone }
    val (gr, gc) = globalRating(c.phone, a?.id)
    val noShows = bs.count { it.clientMark == "no_show" }
    return JSONObject().put("phone", c.phone).put("name", c.name).put("master_name", c.masterName).put("note", c.note)
        .put("regular", c.regular).put("bookings_count", bs.size).put("last_seen", seen)
        .put("extra", JSONObject(c.extra.toString())).put("form_answers", JSONObject(c.formAnswers.toString()))
        .put("stats", JSONObject().put("total", bs.size).put("upcoming", bs.count { it.date >= t })
            .put("no_shows", noShows).put("cancellations", c.cancellations))
        .put("no_shows", noShows).put("cancellations", c.cancellations)
        .put("global_rating", gr).put("global_rating_count", gc)
        .put("app_avatar", a?.avatar ?: "").put("app_avatar_url", a?.avatarUrl ?: "").put("booking_status", c.status)
}

/** Partial merge of settings: only the keys sent change; built-in form fields survive. */
private fun Business.merge(p: JSONObject) {
    for (k in p.keys()) {
        val v = p.opt(k)
        when (k) {
            "rating", "rating_count", "pro", "slug", "phone" -> {}
            "overrides", "day_overrides", "date_overrides" -> s.put("date_overrides", v as? JSONArray ?: throw Http(400, "$k: очікується список"))
            "slot_minutes", "max_booking_days" -> s.put(k, (v as? Number)?.toInt()?.takeIf { it > 0 } ?: throw Http(400, "$k: невірне значення"))
            "form_fields" -> s.put(k, mergeFormFields(s.optJSONArray(k) ?: defaultFormFields(), v as? JSONArray ?: throw Http(400, "$k: очікується список")))
            "client_fields" -> {
                val arr = v as? JSONArray ?: throw Http(400, "$k: очікується список")
                val out = JSONArray()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val id = o.optString("id", "").ifBlank { "f_" + randHex(6) }
                    out.put(JSONObject().put("id", id).put("label", o.optString("label")).put("type", o.optString("type", "text").ifBlank { "text" }))
                }
                s.put(k, out)
            }
            else -> s.put(k, v)
        }
    }
}

private fun mergeFormFields(old: JSONArray, new: JSONArray): JSONArray {
    val prev = (0 until old.length()).mapNotNull { old.optJSONObject(it) }.associateBy { it.optString("id") }
    val out = JSONArray()
    val seen = mutableSetOf<String>()
    for (i in 0 until new.length()) {
        val o = JSONObject((new.optJSONObject(i) ?: continue).toString())
        val id = o.optString("id").ifBlank { "c_" + randHex(6) }
        o.put("id", id)
        val p = prev[id]
        if (p != null) for (k in listOf("builtin", "locked")) if (!o.has(k) && p.has(k)) o.put(k, p.opt(k))
        if (p?.optBoolean("locked") == true) o.put("enabled", true).put("required", p.optBoolean("required"))
        seen.add(id); out.put(o)
    }
    for ((id, p) in prev) if (id !in seen && p.optBoolean("builtin")) out.put(p)
    return out
}

private fun State.settingsJson(b: Business): JSONObject {
    val o = JSONObject(b.s.toString())
    val (rt, rc) = rating(b.slug)
    if (!o.has("form_fields")) o.put("form_fields", defaultFormFields())
    return o.put("slug", b.slug).put("phone", b.ownerPhone).put("slot_minutes", b.step()).put("max_booking_days", b.maxDays())
        .put("weekday_schedule", b.s.optJSONObject("weekday_schedule") ?: defaultSchedule())
        .put("rating", rt).put("rating_count", rc).put("pro", JSONObject().put("allowed", b.proAllowed()).put("state", b.proState()))
}

internal fun Business.applyPayment(period: String) {
    val from = paidUntil?.takeIf { !it.isBefore(today()) } ?: today()
    paidUntil = if (period == "year") from.plusYears(1) else from.plusMonths(1)
}

/** A one-sheet xlsx (inline strings) of the business's clients. */
private fun xlsx(rows: List<List<String>>): ByteArray {
    fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    fun col(i: Int) = ('A' + i).toString()
    val sheet = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData>")
    rows.forEachIndexed { r, row ->
        sheet.append("<row r=\"${r + 1}\">")
        row.forEachIndexed { c, v -> sheet.append("<c r=\"${col(c)}${r + 1}\" t=\"inlineStr\"><is><t>${esc(v)}</t></is></c>") }
        sheet.append("</row>")
    }
    sheet.append("</sheetData></worksheet>")
    val files = linkedMapOf(
        "[Content_Types].xml" to "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\"><Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/><Default Extension=\"xml\" ContentType=\"application/xml\"/><Override PartName=\"/xl/workbook.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"/><Override PartName=\"/xl/worksheets/sheet1.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml\"/></Types>",
        "_rels/.rels" to "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\"><Relationship Id=\"rId1\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument\" Target=\"xl/workbook.xml\"/></Relationships>",
        "xl/workbook.xml" to "<?xml version=\"1.0\" encoding=\"UTF-8\"?><workbook xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><sheets><sheet name=\"Клієнти\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>",
        "xl/_rels/workbook.xml.rels" to "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\"><Relationship Id=\"rId1\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet\" Target=\"worksheets/sheet1.xml\"/></Relationships>",
        "xl/worksheets/sheet1.xml" to sheet.toString(),
    )
    val bos = ByteArrayOutputStream()
    ZipOutputStream(bos).use { z -> for ((n, t) in files) { z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray(Charsets.UTF_8)); z.closeEntry() } }
    return bos.toByteArray()
}

internal fun StubServer.ownerRoutes() {
    val A = "/{slug}/api/admin"
    route("GET", "$A/check") { r -> val b = st.owner(r); ok(JSONObject().put("slug", b.slug).put("business_name", b.name)) }

    route("GET", "$A/bookings") { r ->
        val b = st.owner(r)
        val from = r.query["from"]?.let { date(it) ?: throw Http(400, "Невірна дата") }?.toString()
        val t = today().toString()
        val list = st.bookingsOf(b.slug).filter { if (from != null) it.date >= from else (!it.confirmed || it.date >= t) }
            .sortedWith(compareBy({ it.date }, { it.time }))
        val canc = b.cancellations.filter { from == null || it.b.date >= from }
        json(JSONObject().put("bookings", JSONArray(list.map { st.ownerBooking(it) })).put("cancellations", JSONArray(canc.map { cancelJson(it) })))
    }
    route("POST", "$A/bookings") { r ->
        val b = st.owner(r)
        val d = date(r.str("date")) ?: throw Http(400, "Невірна дата")
        val t = mins(r.str("time"))?.takeIf { it < 1440 } ?: throw Http(400, "Невірний час")
        val dur = r.body.optInt("duration_minutes", b.step()).takeIf { it > 0 } ?: b.step()
        if (r.str("name").isBlank() && r.str("phone").isBlank()) throw Http(400, "Вкажіть ім'я або телефон клієнта")
        st.checkFree(b, d.toString(), t, dur, -1)
        val bk = Booking(st.nextId++, b.slug)
        bk.date = d.toString(); bk.time = hm(t); bk.duration = dur
        bk.name = r.str("name"); bk.phone = r.str("phone"); bk.purpose = r.str("purpose")
        bk.extras = JSONObject((r.body.optJSONObject("fields") ?: JSONObject()).toString())
        bk.confirmed = true; bk.createdBy = "admin"
        st.userOf(bk)?.let { a -> bk.remDay = a.remDay; bk.remHours = a.remHours; if (b.slug !in a.active && b.slug !in a.archived && b.slug !in a.blocked) a.active.add(b.slug) }
        st.bookings[bk.id] = bk
        if (bk.phone.isNotBlank()) st.touchCrm(b, bk.phone, bk.name, bk.extras)
        st.notifyClient(bk, "created")
        ok(JSONObject().put("id", bk.id).put("booking", st.ownerBooking(bk)))
    }
    route("PUT", "$A/bookings/{id}") { r ->
        val b = st.owner(r)
        val bk = st.booking(b, r.p["id"])
        val nd = if (r.body.has("date")) date(r.str("date"))?.toString() ?: throw Http(400, "Невірна дата") else bk.date
        val nt = if (r.body.has("time")) mins(r.str("time"))?.takeIf { it < 1440 } ?: throw Http(400, "Невірний час") else mins(bk.time)!!
        val ndur = if (r.body.has("duration_minutes")) r.body.optInt("duration_minutes").takeIf { it > 0 } ?: throw Http(400, "Невірна тривалість") else bk.duration
        val moved = nd != bk.date || hm(nt) != bk.time || ndur != bk.duration
        val confirming = r.body.optBoolean("confirmed", false) && !bk.confirmed
        // a request takes its slot when it is confirmed
        if ((moved && bk.holds) || (confirming && bk.noReserve)) st.checkFree(b, nd, nt, ndur, bk.id)
        if (moved) { bk.date = nd; bk.time = hm(nt); bk.duration = ndur; bk.sentDay = false; bk.sentSoon = false }
        if (r.body.has("purpose")) bk.purpose = r.str("purpose")
        r.body.optJSONObject("fields")?.let { f ->
            for (k in f.keys()) bk.extras.put(k, f.optString(k))
            if (bk.phone.isNotBlank()) st.touchCrm(b, bk.phone, "", f)
        }
        if (confirming) bk.confirmed = true
        if (moved) st.notifyClient(bk, "moved")
        if (confirming) st.notifyClient(bk, "confirmed")
        ok(JSONObject().put("booking", st.ownerBooking(bk)))
    }
    route("DELETE", "$A/bookings/{id}") { r ->
        val b = st.owner(r)
        val bk = st.booking(b, r.p["id"])
        st.bookings.remove(bk.id)
        st.clientCancels.add(Cancel(bk.id, b.slug, bk, nowIso()))
        st.notifyClient(bk, "cancelled")
        ok()
    }
    route("PUT", "$A/bookings/{id}/mark") { r ->
        val b = st.owner(r)
        val bk = st.booking(b, r.p["id"])
        when {
            r.body.optBoolean("clear", false) -> { bk.clientStars = 0; bk.clientMark = "" }
            r.body.optBoolean("no_show", false) -> { bk.clientStars = 0; bk.clientMark = "no_show" }
            r.body.has("stars") -> {
                val s = r.body.optInt("stars", 0)
                if (s !in 1..5) throw Http(400, "Оцінка має бути від 1 до 5")
                bk.clientStars = s; bk.clientMark = ""
            }
            else -> throw Http(400, "Немає оцінки")
        }
        ok(JSONObject().put("booking", st.ownerBooking(bk)))
    }
    route("POST", "$A/confirm/{id}") { r ->
        val b = st.owner(r)
        val bk = st.booking(b, r.p["id"])
        if (!bk.confirmed) {
            if (bk.noReserve) st.checkFree(b, bk.date, mins(bk.time)!!, bk.duration, bk.id)
            bk.confirmed = true; st.notifyClient(bk, "confirmed")
        }
        ok()
    }
    route("DELETE", "$A/cancellations/{id}") { r ->
        val b = st.owner(r)
        val id = r.p["id"]?.toLongOrNull()
        if (!b.cancellations.removeAll { it.id == id }) throw Http(404, "Скасування не знайдено")
        ok()
    }
    route("PUT", "$A/slot-block") { r ->
        val b = st.owner(r)
        val d = date(r.str("date")) ?: throw Http(400, "Невірна дата")
        val t = mins(r.str("time")) ?: throw Http(400, "Невірний час")
        val key = "$d ${hm(t)}"
        if (r.body.optBoolean("blocked", false)) b.blocks.add(key) else b.blocks.remove(key)
        ok()
    }

    route("GET", "$A/clients/search") { r ->
        val b = st.owner(r)
        val q = (r.query["q"] ?: "").trim()
        val digits = q.filter { it.isDigit() }
        val found = b.crm.values.filter {
            q.isBlank() || (digits.length >= 3 && it.phone.filter { c -> c.isDigit() }.contains(digits)) ||
                it.name.contains(q, ignoreCase = true) || it.masterName.contains(q, ignoreCase = true)
        }.take(20)
        json(JSONObject().put("clients", JSONArray(found.map { JSONObject().put("name", it.name).put("phone", it.phone) })))
    }
    route("GET", "$A/purposes/top") { r -> json(JSONObject().put("purposes", st.topPurposes(st.owner(r).slug, r.query["q"]))) }
    route("GET", "$A/notifications") { r ->
        val b = st.owner(r)
        val since = r.query["since"]?.toLongOrNull() ?: 0L
        val now = System.currentTimeMillis()
        val list = st.bookingsOf(b.slug).filter { it.createdBy != "admin" && it.createdMs > since && it.createdMs <= now }
        json(JSONObject().put("now", now).put("new_bookings", JSONArray(list.map {
            JSONObject().put("id", it.id).put("date", it.date).put("time", it.time).put("name", it.name).put("phone", it.phone)
        })))
    }

    route("GET", "$A/settings") { r -> json(st.settingsJson(st.owner(r))) }
    route("POST", "$A/settings") { r ->
        val b = st.owner(r)
        b.merge(r.body)
        ok(st.settingsJson(b))
    }
    route("POST", "$A/change-password") { r ->
        val b = st.owner(r)
        if (st.passwords[b.ownerPhone] != r.body.optString("old_password")) throw Http(403, "Невірний поточний пароль")
        val pw = r.body.optString("new_password")
        if (pw.length < 6) throw Http(400, "Пароль має містити щонайменше 6 символів")
        st.passwords[b.ownerPhone] = pw
        ok()
    }
    route("GET", "$A/payment-templates") { r ->
        val b = st.owner(r)
        json(JSONObject().put("templates", JSONArray(b.templates.toString()))
            .put("enabled", b.proAllowed()))
    }
    route("PUT", "$A/payment-templates") { r ->
        val b = st.owner(r)
        val arr = r.body.optJSONArray("templates") ?: throw Http(400, "Очікується список шаблонів")
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            val o = JSONObject((arr.optJSONObject(i) ?: throw Http(400, "Невірний шаблон")).toString())
            val iban = o.optString("iban").replace(" ", "").uppercase()
            if (iban.length < 15) throw Http(400, "Невірний IBAN")
            o.put("iban", iban)
            if (o.optString("id").isBlank()) o.put("id", randHex(12))
            out.put(o)
        }
        b.templates = out
        json(JSONObject().put("templates", JSONArray(out.toString())))
    }
    route("GET", "$A/pro") { r -> json(st.owner(r).proJson()) }
    route("POST", "$A/pro/claim") { r ->
        val b = st.owner(r)
        val period = r.str("period").ifBlank { "month" }
        if (period !in setOf("month", "year")) throw Http(400, "Невідомий період")
        b.claims.add("$period ${nowIso()}")
        send("telegram", "admin", "PRO: ${b.slug} повідомляє про оплату ($period); стан ${b.proState()}")
        ok(b.proJson())
    }
    // The payment page the pay links open: it shows what is to be paid and changes nothing (a payment
    // arrives only through StubServer.pay).
    route("GET", "/{slug}/pro/pay") { r ->
        val b = st.publicBusiness(r.p["slug"])
        val period = r.query["period"]?.takeIf { it == "month" || it == "year" } ?: return@route html(400, "Невідомий період")
        val pro = b.proJson()
        html(200, "Оплата PRO · ${b.name} · ${if (period == "year") "рік" else "місяць"} · " +
            "${pro.getJSONObject("prices").getInt(period)} грн · призначення: ${pro.getString("purpose")}")
    }

    // Pages the payment screen opens in the browser: the pay page shows the decoded NBU payload.
    route("GET", "/pay") { r ->
        val b = st.publicBusiness(r.query["t"])
        val lines = try { String(java.util.Base64.getUrlDecoder().decode((r.query["d"] ?: "").trimEnd('='))).split('\n') } catch (e: Exception) { null }
            ?: return@route html(400, "Невірне посилання оплати")
        text(200, "text/html; charset=utf-8", "<!doctype html><meta charset=utf-8><title>Оплата · ${b.name}</title><h1>Оплата · ${b.name}</h1><pre>" +
            lines.joinToString("\n").replace("&", "&amp;").replace("<", "&lt;") + "</pre>")
    }
    route("GET", "/payments.html") { html(200, "Оплата через IBAN (QR) у Draletra") }

    route("GET", "$A/clients") { r ->
        val b = st.owner(r)
        val list = b.crm.values.map { st.crmJson(b, it) }.sortedByDescending { it.optString("last_seen") }
        val cf = b.s.optJSONArray("client_fields") ?: JSONArray()
        val ff = b.s.optJSONArray("form_fields") ?: defaultFormFields()
        json(JSONObject().put("clients", JSONArray(list)).put("client_fields", cf)
            .put("form_fields", ff))
    }
    route("GET", "$A/my-app-client") { r ->
        val b = st.owner(r)
        val a = (if (b.ownerPhone.isBlank()) null else st.accounts.values.firstOrNull { it.phone == b.ownerPhone && it.deletedAt == null })
            ?: st.account(b.ownerClient) ?: throw Http(404, "Клієнтський профіль не знайдено")
        json(JSONObject().put("client_id", a.id).put("name", a.name).put("phone", a.phone ?: "").put("birthday", a.birthday).put("avatar", a.avatar)
            .put("avatar_url", a.avatarUrl))
    }
    route("GET", "$A/clients/{phone}/bookings") { r ->
        val b = st.owner(r)
        val list = st.bookingsOf(b.slug).filter { it.phone == r.p["phone"] }.sortedWith(compareByDescending<Booking> { it.date }.thenByDescending { it.time })
        json(JSONObject().put("bookings", JSONArray(list.map {
            JSONObject().put("id", it.id).put("date", it.date).put("time", it.time).put("duration_minutes", it.duration)
                .put("purpose", it.purpose).put("confirmed", it.confirmed).put("client_stars", it.clientStars)
                .put("status", if (it.clientMark == "no_show") "no_show" else if (it.clientStars > 0) "visited" else if (it.confirmed) "confirmed" else "pending")
        })))
    }
    route("PUT", "$A/clients/{phone}/status") { r ->
        val b = st.owner(r)
        val s = r.str("status")
        if (s !in STATUSES) throw Http(400, "Невідомий статус")
        b.crm.getOrPut(r.p["phone"]!!) { Crm(r.p["phone"]!!) }.status = s
        ok()
    }
    route("PUT", "$A/clients/{phone}") { r ->
        val b = st.owner(r)
        val c = b.crm.getOrPut(r.p["phone"]!!) { Crm(r.p["phone"]!!) }
        if (r.body.has("master_name")) c.masterName = r.str("master_name")
        if (r.body.has("note")) c.note = r.body.optString("note")
        if (r.body.has("regular")) c.regular = r.body.optBoolean("regular")
        r.body.optJSONObject("extra")?.let { e -> for (k in e.keys()) c.extra.put(k, e.optString(k)) }
        ok(JSONObject().put("client", st.crmJson(b, c)))
    }

    route("POST", "$A/avatar") { r ->
        val b = st.owner(r)
        val url = "/uploads/${st.upload(r.raw)}.jpg"
        b.s.put("avatar_url", url)
        json(JSONObject().put("avatar_url", url))
    }
    route("DELETE", "$A/avatar") { r -> st.owner(r).s.put("avatar_url", ""); ok() }

    route("GET", "$A/feedback") { r -> json(st.feedbackList("b:" + st.owner(r).slug)) }
    route("POST", "$A/feedback") { r -> st.feedbackSubmit("b:" + st.owner(r).slug, r) }
    route("POST", "$A/feedback/{id}/seen") { r -> st.feedbackSeen("b:" + st.owner(r).slug, r.p["id"]!!) }

    route("POST", "$A/fcm-token") { r ->
        val b = st.owner(r)
        r.str("token").takeIf { it.isNotBlank() }?.let { b.fcm.add(it) } ?: throw Http(400, "Порожній токен")
        ok()
    }
    route("DELETE", "$A/fcm-token") { r -> st.owner(r).fcm.remove(r.str("token")); ok() }

    route("GET", "$A/export") { r ->
        val b = st.owner(r)
        val o = JSONObject().put("exported_at", nowIso()).put("slug", b.slug).put("settings", st.settingsJson(b))
            .put("bookings", JSONArray(st.bookingsOf(b.slug).map { st.ownerBooking(it) }))
            .put("clients", JSONArray(b.crm.values.map { st.crmJson(b, it) }))
            .put("payment_templates", JSONArray(b.templates.toString()))
        text(200, "application/json; charset=utf-8", o.toString(2))
    }
    route("GET", "$A/clients/export.xlsx") { r ->
        val b = st.owner(r)
        val rows = listOf(listOf("Телефон", "Ім'я", "Як називаю", "Нотатка", "Записів", "Неявок", "Скасувань", "Останній візит")) +
            b.crm.values.map { c -> st.crmJson(b, c).let { j ->
                listOf(c.phone, c.name, c.masterName, c.note, j.getJSONObject("stats").optInt("total").toString(),
                    j.getJSONObject("stats").optInt("no_shows").toString(), c.cancellations.toString(), j.optString("last_seen").take(10))
            } }
        Resp(200, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", xlsx(rows))
    }

    route("POST", "$A/delete/request-code") { r ->
        val b = st.owner(r)
        val scope = r.str("scope").ifBlank { "business_only" }
        if (scope !in setOf("business_only", "everything")) throw Http(400, "Невідомий обсяг видалення")
        b.deleteCode = sixDigits(); b.deleteScope = scope
        send("telegram", b.ownerPhone.ifBlank { "owner:${b.slug}" }, "Код для видалення (${scope}): ${b.deleteCode}")
        ok()
    }
    route("POST", "$A/delete/confirm") { r ->
        val b = st.owner(r)
        val code = r.str("code"); val scope = r.str("scope")
        if (b.deleteCode == null || code != b.deleteCode) throw Http(400, "Невірний код")
        val sc = scope.ifBlank { b.deleteScope }
        b.deleteCode = null
        val now = System.currentTimeMillis()
        b.deletedAt = now
        b.tokens.clear(); b.fcm.clear()
        if (sc == "everything") st.accounts.values.filter { (b.ownerPhone.isNotBlank() && it.phone == b.ownerPhone) || it.id == b.ownerClient }
            .forEach { it.deletedAt = now }
        ok(JSONObject().put("restorable_until", LocalDate.now().plusDays(60).toString()))
    }
}
