// Stands in for the app's server, which cannot be had here: the public pages of a business (info,
// day colours, slots from the weekly schedule and day overrides, top purposes, online booking).
package com.draletra.stubs

import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONObject

private val DAYS = listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")

internal fun mins(hm: String): Int? {
    val m = Regex("^(\\d{1,2}):(\\d{2})$").find(hm.trim()) ?: return null
    val h = m.groupValues[1].toInt(); val mm = m.groupValues[2].toInt()
    return if (h in 0..24 && mm in 0..59 && h * 60 + mm <= 1440) h * 60 + mm else null
}
internal fun hm(m: Int) = "%02d:%02d".format(m / 60, m % 60)
internal fun date(s: String?): LocalDate? = try { LocalDate.parse(s ?: "") } catch (e: Exception) { null }

internal fun Business.step() = s.optInt("slot_minutes", 30).takeIf { it > 0 } ?: 30
internal fun Business.maxDays() = s.optInt("max_booking_days", 30).takeIf { it > 0 } ?: 30
internal fun Business.paused() = s.optBoolean("bookings_paused", false)

/** Opening hours of a day in minutes (start, end), or null when closed: a day override wins over the week. */
internal fun Business.hours(d: LocalDate): Pair<Int, Int>? {
    val ov = s.optJSONArray("date_overrides") ?: JSONArray()
    for (i in 0 until ov.length()) {
        val o = ov.optJSONObject(i) ?: continue
        if (o.optString("date") != d.toString()) continue
        if (o.optBoolean("closed", false)) return null
        val a = mins(o.optString("start")) ?: return null
        val b = mins(o.optString("end")) ?: return null
        return if (b > a) a to b else null
    }
    val w = (s.optJSONObject("weekday_schedule") ?: defaultSchedule()).optJSONObject(DAYS[d.dayOfWeek.value - 1]) ?: return null
    if (!w.optBoolean("open", false)) return null
    val a = mins(w.optString("start")) ?: return null
    val b = mins(w.optString("end")) ?: return null
    return if (b > a) a to b else null
}

internal class Slot(val time: Int, val booked: Boolean, val blocked: Boolean, val past: Boolean)

internal fun State.bookingsOf(slug: String) = bookings.values.filter { it.slug == slug }

/** The slot grid of a day, or null when the day is closed. A slot is booked when a booking overlaps it. */
internal fun State.grid(b: Business, d: LocalDate): List<Slot>? {
    val (start, end) = b.hours(d) ?: return null
    val step = b.step()
    val day = bookingsOf(b.slug).filter { it.date == d.toString() && it.holds }
    val now = LocalTime.now().let { it.hour * 60 + it.minute }
    val t0 = today()
    return (start until end step step).filter { it + step <= end }.map { t ->
        val booked = day.any { bk -> val s0 = mins(bk.time) ?: -1; s0 < t + step && t < s0 + bk.duration }
        Slot(t, booked, "$d ${hm(t)}" in b.blocks, d < t0 || (d == t0 && t <= now))
    }
}

internal fun beyond(b: Business, d: LocalDate) = d > today().plusDays(b.maxDays().toLong())

internal fun State.dayJson(b: Business, d: LocalDate): JSONObject {
    val o = JSONObject().put("date", d.toString())
    if (d < today()) return o.put("status", "past")
    if (beyond(b, d)) return o.put("status", "beyond")
    val g = grid(b, d) ?: return o.put("status", "closed").put("total", 0).put("free", 0).put("booked", 0)
    val total = g.size
    val free = g.count { !it.booked && !it.blocked && !it.past }
    val booked = g.count { it.booked }
    val status = when {
        total == 0 -> "closed"
        free == 0 && booked > 0 -> "red"
        free == 0 -> "closed"
        booked == 0 -> "green"
        else -> "yellow"
    }
    return o.put("status", status).put("total", total).put("free", free).put("booked", booked)
}

internal fun State.rating(slug: String): Pair<Double, Int> {
    val st = bookingsOf(slug).filter { it.myStars > 0 }.map { it.myStars }
    return (if (st.isEmpty()) 0.0 else Math.round(st.average() * 10) / 10.0) to st.size
}

/** Average of the owners' stars for this client across all businesses. */
internal fun State.globalRating(phone: String?, accountId: String?): Pair<Double, Int> {
    val st = bookings.values.filter { it.clientStars > 0 && ((phone != null && phone.isNotBlank() && it.phone == phone) || (accountId != null && it.client == accountId)) }
        .map { it.clientStars }
    return (if (st.isEmpty()) 0.0 else Math.round(st.average() * 10) / 10.0) to st.size
}

internal fun State.topPurposes(slug: String, q: String?): JSONArray {
    val counts = bookingsOf(slug).map { it.purpose.trim() }.filter { it.isNotBlank() }
        .filter { q.isNullOrBlank() || it.contains(q.trim(), ignoreCase = true) }
        .groupingBy { it.lowercase() }.eachCount()
    val shown = bookingsOf(slug).map { it.purpose.trim() }.filter { it.isNotBlank() }.associateBy { it.lowercase() }
    return JSONArray(counts.entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        .take(8).map { shown[it.key] })
}

internal fun State.publicBusiness(slug: String?): Business =
    businesses[slug ?: ""]?.takeIf { it.deletedAt == null } ?: throw Http(404, "Бізнес не знайдено")

/** Creates or updates the CRM card for [phone] with what a booking brought. */
internal fun State.touchCrm(b: Business, phone: String, name: String, answers: JSONObject): Crm {
    val c = b.crm.getOrPut(phone) { Crm(phone) }
    if (name.isNotBlank()) c.name = name
    for (k in answers.keys()) c.formAnswers.put(k, answers.optString(k))
    return c
}

/** Chooses the booking's length: a service preset named like the purpose, else one slot. */
private fun Business.durationFor(purpose: String): Int {
    val p = s.optJSONArray("service_presets") ?: JSONArray()
    for (i in 0 until p.length()) {
        val o = p.optJSONObject(i) ?: continue
        if (o.optString("name").equals(purpose, ignoreCase = true) && o.optInt("minutes", 0) > 0) return o.optInt("minutes")
    }
    return step()
}

internal fun State.notifyOwner(b: Business, data: JSONObject) = push(b.fcm, data)
internal fun State.notifyClient(bk: Booking, event: String) {
    val b = businesses[bk.slug] ?: return
    val accts = accounts.values.filter { mine(it, bk) && it.deletedAt == null && !it.muted }
    push(accts.flatMap { it.fcm }, JSONObject().put("type", "client_booking").put("event", event)
        .put("business_name", b.name).put("date", bk.date).put("time", bk.time).put("purpose", bk.purpose)
        .put("slug", b.slug).put("booking_id", bk.id.toString()))
}

internal fun StubServer.publicRoutes() {
    route("GET", "/{slug}/api/info") { r ->
        val b = st.publicBusiness(r.p["slug"])
        val (rt, rc) = st.rating(b.slug)
        json(JSONObject().put("slug", b.slug).put("business_name", b.name).put("slot_minutes", b.step())
            .put("max_booking_days", b.maxDays()).put("address", b.s.optString("address"))
            .put("avatar_url", b.s.optString("avatar_url")).put("avatar_emoji", b.s.optString("avatar_emoji"))
            .put("phone", b.ownerPhone).put("bookings_paused", b.paused()).put("pause_message", b.s.optString("pause_message"))
            .put("form_fields", b.s.optJSONArray("form_fields") ?: defaultFormFields())
            .put("service_presets", b.s.optJSONArray("service_presets") ?: JSONArray())
            .put("rating", rt).put("rating_count", rc))
    }
    route("GET", "/{slug}/api/days") { r ->
        val b = st.publicBusiness(r.p["slug"])
        val from = date(r.query["from"]) ?: today()
        val n = (r.query["days"]?.toIntOrNull() ?: 30).coerceIn(1, 400)
        json(JSONObject().put("days", JSONArray((0 until n).map { st.dayJson(b, from.plusDays(it.toLong())) })))
    }
    route("GET", "/{slug}/api/slots") { r ->
        val b = st.publicBusiness(r.p["slug"])
        val d = date(r.query["date"]) ?: throw Http(400, "Невірна дата")
        val full = r.query["grid"] == "1"
        val g = st.grid(b, d)
        val out = JSONObject().put("date", d.toString()).put("closed", g == null).put("slot_minutes", b.step())
            .put("bookings_paused", b.paused())
        val far = beyond(b, d)
        out.put("beyond", far)
        val arr = JSONArray()
        for (s in g ?: emptyList()) {
            if (!full && (s.past || s.blocked)) continue
            val avail = !s.booked && !s.blocked && !s.past && (full || !far)
            arr.put(JSONObject().put("time", hm(s.time)).put("available", avail).put("inactive", s.blocked).put("past", s.past))
        }
        json(out.put("slots", arr))
    }
    route("GET", "/{slug}/api/purposes/top") { r ->
        json(JSONObject().put("purposes", st.topPurposes(st.publicBusiness(r.p["slug"]).slug, null)))
    }
    route("POST", "/{slug}/api/book") { r ->
        val b = st.publicBusiness(r.p["slug"])
        val f = r.body.optJSONObject("fields") ?: JSONObject()
        val acct = st.account(r.str("client_app_id"))
        if (b.paused()) throw Http(409, b.s.optString("pause_message").ifBlank { "Запис тимчасово призупинено" })
        val d = date(r.str("date")) ?: throw Http(400, "Невірна дата")
        val t = mins(r.str("time")) ?: throw Http(400, "Невірний час")
        if (d < today()) throw Http(400, "Цей день уже минув")
        if (beyond(b, d)) throw Http(400, "На цю дату запис ще не відкрито")
        val phone = f.optString("phone", "").trim()
        val request = r.body.optBoolean("no_reserve", false)
        val ff = b.s.optJSONArray("form_fields") ?: defaultFormFields()
        for (i in 0 until ff.length()) {
            val o = ff.optJSONObject(i) ?: continue
            if (o.optBoolean("enabled", true) && o.optBoolean("required", false) && f.optString(o.optString("id"), "").isBlank())
                throw Http(400, "Заповніть поле «${o.optString("label", o.optString("id"))}»")
        }
        if (!PHONE.matches(phone)) throw Http(400, "Невірний номер телефону (+380XXXXXXXXX)")
        if (b.crm[phone]?.status == "blocked" || (acct != null && (b.slug in acct.blocked || (acct.phone != null && b.crm[acct.phone!!]?.status == "blocked"))))
            throw Http(403, "Запис до цього спеціаліста недоступний")
        val purpose = f.optString("purpose", "").trim()
        val dur = b.durationFor(purpose)
        val g = st.grid(b, d) ?: throw Http(409, "Цей день вихідний")
        val need = g.filter { it.time >= t && it.time < t + dur }
        if (need.none { it.time == t } || need.any { (it.booked && !request) || it.blocked || it.past } || t + dur > g.last().time + b.step())
            throw Http(409, "Цей час уже зайнятий — оберіть інший")
        val bk = Booking(st.nextId++, b.slug)
        bk.date = d.toString(); bk.time = hm(t); bk.duration = dur; bk.noReserve = request
        bk.name = f.optString("name", "").trim(); bk.phone = phone; bk.purpose = purpose
        val extras = JSONObject()
        for (k in f.keys()) if (k !in setOf("name", "phone", "purpose")) extras.put(k, f.optString(k))
        bk.extras = extras
        bk.client = acct?.id
        if (acct != null) { bk.remDay = acct.remDay; bk.remHours = acct.remHours }
        st.bookings[bk.id] = bk
        st.touchCrm(b, phone, bk.name, extras)
        st.userOf(bk)?.let { a -> if (b.slug !in a.active && b.slug !in a.archived && b.slug !in a.blocked) a.active.add(b.slug) }
        st.notifyOwner(b, JSONObject().put("type", "new_booking").put("booking_id", bk.id.toString()).put("date", bk.date)
            .put("time", bk.time).put("name", bk.name).put("phone", bk.phone))
        st.notifyClient(bk, "created")
        ok(JSONObject().put("id", bk.id).put("date", bk.date).put("time", bk.time).put("duration_minutes", bk.duration).put("status", "pending"))
    }
}
