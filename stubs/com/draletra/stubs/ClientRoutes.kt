// Stands in for the app's server, which cannot be had here: the client's own endpoints
// (/api/client/**, x-client-id): profile, reminders, my bookings and reviews, businesses lists,
// cancellations, FCM token, avatar, feedback, export and deletion.
package com.draletra.stubs

import org.json.JSONArray
import org.json.JSONObject

internal fun State.profile(a: Account): JSONObject {
    val (gr, gc) = globalRating(a.phone, a.id)
    return JSONObject().put("client_id", a.id).put("phone", a.phone ?: "")
        .put("name", a.name).put("birthday", a.birthday).put("avatar", a.avatar).put("avatar_url", a.avatarUrl)
        .put("global_rating", gr).put("global_rating_count", gc).put("notifications_muted", a.muted)
        .put("reminder_day_time", a.remDay).put("reminder_hours_before", a.remHours)
}

private fun State.me(r: Req): Account = account(r.header("x-client-id")) ?: throw Http(401, "Невідомий клієнт")

private fun State.myBooking(a: Account, slug: String?, id: String?): Booking =
    bookings[id?.toLongOrNull() ?: -1]?.takeIf { it.slug == slug && mine(a, it) } ?: throw Http(404, "Запис не знайдено")

private fun State.myBookingJson(bk: Booking): JSONObject {
    val b = businesses[bk.slug]
    return JSONObject().put("slug", bk.slug).put("business_name", b?.name ?: "").put("id", bk.id).put("date", bk.date)
        .put("time", bk.time).put("duration_minutes", bk.duration).put("purpose", bk.purpose)
        .put("status", if (bk.confirmed) "confirmed" else "pending").put("business_phone", b?.ownerPhone ?: "")
        .put("business_avatar_url", b?.s?.optString("avatar_url") ?: "").put("business_avatar_emoji", b?.s?.optString("avatar_emoji") ?: "")
        .put("reminder_day_time", bk.remDay).put("reminder_hours_before", bk.remHours)
        .put("my_stars", bk.myStars).put("my_on_time", bk.onTime).put("my_review_at", bk.myReviewAt)
        .put("client_eta", bk.eta).put("client_eta_minutes", bk.etaMinutes)
}

private fun State.bizJson(a: Account, slug: String): JSONObject? {
    val b = businesses[slug] ?: return null
    val (rt, rc) = rating(slug)
    val status = when {
        b.deletedAt != null -> "frozen"
        (listOfNotNull(a.phone) + bookings.values.filter { it.slug == slug && it.client == a.id }.map { it.phone })
            .any { b.crm[it]?.status == "blocked" } -> "suspended"
        b.paused() -> "paused"
        else -> "normal"
    }
    return JSONObject().put("slug", slug).put("name", b.name).put("address", b.s.optString("address"))
        .put("avatar_url", b.s.optString("avatar_url")).put("avatar_emoji", b.s.optString("avatar_emoji"))
        .put("rating", rt).put("rating_count", rc).put("status", status)
        .put("bookings_paused", b.paused()).put("pause_message", b.s.optString("pause_message"))
}

/** A slug from what the user typed or scanned: the slug itself or a link ending in it. */
private fun slugOf(input: String): String {
    val noQuery = input.trim().substringBefore('?').substringBefore('#').trimEnd('/')
    return noQuery.substringAfterLast('/').trim().lowercase()
}

internal fun StubServer.clientRoutes() {
    val C = "/api/client"
    route("POST", "$C/change-password") { r ->
        val a = st.me(r)
        val phone = a.phone ?: throw Http(409, "Спершу підтвердіть номер телефону")
        if (st.passwords[phone] != r.body.optString("old_password")) throw Http(403, "Невірний поточний пароль")
        val pw = r.body.optString("new_password")
        if (pw.length < 6) throw Http(400, "Пароль має містити щонайменше 6 символів")
        st.passwords[phone] = pw
        ok()
    }
    route("GET", "$C/profile") { r -> json(st.profile(st.me(r))) }
    route("PUT", "$C/profile") { r ->
        val a = st.me(r)
        val b = r.body
        if (b.has("name")) a.name = r.str("name")
        if (b.has("birthday")) a.birthday = r.str("birthday")
        if (b.has("avatar")) a.avatar = r.str("avatar")
        if (b.has("phone") && r.str("phone").isNotBlank() && r.str("phone") != a.phone) {
            // a phone becomes the account's only through verification
            if (a.phone != null) throw Http(400, "Номер змінюється лише через підтвердження")
        }
        if (b.has("reminder_day_time")) a.remDay = r.str("reminder_day_time")
        if (b.has("reminder_hours_before")) a.remHours = b.optInt("reminder_hours_before", a.remHours)
        ok(st.profile(a))
    }
    route("PUT", "$C/reminder-defaults") { r ->
        val a = st.me(r)
        val day = r.str("day_time")
        if (day.isNotEmpty() && mins(day) == null) throw Http(400, "Невірний час")
        a.remDay = day; a.remHours = r.body.optInt("hours_before", a.remHours).coerceAtLeast(0)
        if (r.body.optBoolean("apply_to_all", false)) {
            val t = today().toString()
            st.bookings.values.filter { st.mine(a, it) && it.date >= t }.forEach { it.remDay = a.remDay; it.remHours = a.remHours; it.sentDay = false; it.sentSoon = false }
        }
        ok()
    }
    route("PUT", "$C/mute") { r -> st.me(r).muted = r.body.optBoolean("muted", false); ok() }

    route("GET", "$C/bookings") { r ->
        val a = st.me(r)
        val list = st.bookings.values.filter { st.mine(a, it) }.sortedWith(compareBy({ it.date }, { it.time }))
        val canc = st.clientCancels.filter { st.mine(a, it.b) }
        json(JSONObject().put("bookings", JSONArray(list.map { st.myBookingJson(it) }))
            .put("cancellations", JSONArray(canc.map { c ->
                val b = st.businesses[c.slug]
                JSONObject().put("slug", c.slug).put("id", c.id).put("business_name", b?.name ?: "")
                    .put("avatar_url", b?.s?.optString("avatar_url") ?: "").put("avatar_emoji", b?.s?.optString("avatar_emoji") ?: "")
                    .put("date", c.b.date).put("time", c.b.time).put("duration_minutes", c.b.duration).put("purpose", c.b.purpose)
                    .put("cancelled_at", c.at)
            })))
    }
    route("PUT", "$C/bookings/{slug}/{id}/review") { r ->
        val a = st.me(r)
        val bk = st.myBooking(a, r.p["slug"], r.p["id"])
        val s = r.body.optInt("stars", 0)
        if (s !in 1..5) throw Http(400, "Оцінка має бути від 1 до 5")
        bk.myStars = s; bk.onTime = r.str("on_time"); bk.comment = r.body.optString("comment", ""); bk.myReviewAt = nowIso()
        ok()
    }
    route("PUT", "$C/bookings/{slug}/{id}/eta") { r ->
        val a = st.me(r)
        val bk = st.myBooking(a, r.p["slug"], r.p["id"])
        val s = r.str("status")
        if (s !in setOf("on_time", "late")) throw Http(400, "Невідомий статус")
        bk.eta = s; bk.etaMinutes = if (s == "late") r.body.optInt("minutes", 0).coerceAtLeast(0) else 0
        if (s == "late") st.businesses[bk.slug]?.let { b ->
            st.notifyOwner(b, JSONObject().put("type", "master_alert").put("action", "eta_late")
                .put("title", "Клієнт запізнюється").put("text", "${bk.name.ifBlank { bk.phone }}: на ${bk.etaMinutes} хв")
                .put("date", bk.date).put("time", bk.time).put("phone", bk.phone).put("booking_id", bk.id.toString()).put("slug", b.slug))
        }
        ok()
    }
    route("DELETE", "$C/bookings/{slug}/{id}") { r ->
        val a = st.me(r)
        val bk = st.myBooking(a, r.p["slug"], r.p["id"])
        val b = st.businesses[bk.slug]!!
        st.bookings.remove(bk.id)
        b.cancellations.add(Cancel(bk.id, b.slug, bk, nowIso()))
        if (bk.phone.isNotBlank()) b.crm.getOrPut(bk.phone) { Crm(bk.phone) }.cancellations++
        st.notifyOwner(b, JSONObject().put("type", "master_alert").put("action", "cancel")
            .put("title", "Клієнт скасував запис").put("text", "${bk.name.ifBlank { bk.phone }} · ${bk.date} ${bk.time}")
            .put("date", bk.date).put("time", bk.time).put("phone", bk.phone).put("booking_id", bk.id.toString()).put("slug", b.slug))
        ok()
    }
    route("PUT", "$C/bookings/{slug}/{id}/reminders") { r ->
        val a = st.me(r)
        val bk = st.myBooking(a, r.p["slug"], r.p["id"])
        val day = r.str("day_time")
        if (day.isNotEmpty() && mins(day) == null) throw Http(400, "Невірний час")
        bk.remDay = day; bk.remHours = r.body.optInt("hours_before", bk.remHours).coerceAtLeast(0)
        bk.sentDay = false; bk.sentSoon = false
        ok()
    }
    route("DELETE", "$C/cancellations/{slug}/{id}") { r ->
        val a = st.me(r)
        val id = r.p["id"]?.toLongOrNull()
        if (!st.clientCancels.removeAll { it.slug == r.p["slug"] && it.id == id && st.mine(a, it.b) }) throw Http(404, "Скасування не знайдено")
        ok()
    }

    route("GET", "$C/businesses") { r ->
        val a = st.me(r)
        json(JSONObject().put("businesses", JSONArray(a.active.mapNotNull { st.bizJson(a, it) }))
            .put("archived", JSONArray(a.archived.mapNotNull { st.bizJson(a, it) }))
            .put("blocked", JSONArray(a.blocked.mapNotNull { st.bizJson(a, it) })))
    }
    route("POST", "$C/businesses") { r ->
        val a = st.me(r)
        val slug = slugOf(r.str("slug"))
        val b = st.businesses[slug]?.takeIf { it.deletedAt == null }
            ?: return@route json(JSONObject().put("ok", false).put("error", "Спеціаліста з таким посиланням не знайдено"))
        if (b.slug in a.blocked) return@route json(JSONObject().put("ok", false).put("error", "Ви заблокували цього спеціаліста — спершу розблокуйте"))
        a.archived.remove(b.slug)
        if (b.slug !in a.active) a.active.add(b.slug)
        ok(JSONObject().put("business", st.bizJson(a, b.slug)))
    }
    route("POST", "$C/businesses/{slug}/archive") { r ->
        val a = st.me(r); val s = r.p["slug"]!!
        if (!a.active.remove(s)) throw Http(404, "Бізнес не у вашому списку")
        a.archived.add(s); ok()
    }
    route("POST", "$C/businesses/{slug}/restore") { r ->
        val a = st.me(r); val s = r.p["slug"]!!
        if (!a.archived.remove(s)) return@route json(JSONObject().put("ok", false).put("error", "Бізнес не в архіві"))
        a.active.add(s); ok()
    }
    route("DELETE", "$C/businesses/{slug}") { r ->
        val a = st.me(r); val s = r.p["slug"]!!
        val had = a.active.remove(s) or a.archived.remove(s) or a.blocked.remove(s)
        if (!had) return@route json(JSONObject().put("ok", false).put("error", "Бізнес не у вашому списку"))
        ok()
    }
    route("POST", "$C/businesses/{slug}/block") { r ->
        val a = st.me(r); val s = r.p["slug"]!!
        if (!st.businesses.containsKey(s)) throw Http(404, "Бізнес не знайдено")
        a.active.remove(s); a.archived.remove(s); a.blocked.add(s); ok()
    }
    route("POST", "$C/businesses/{slug}/unblock") { r ->
        val a = st.me(r); val s = r.p["slug"]!!
        if (!a.blocked.remove(s)) throw Http(404, "Бізнес не заблоковано")
        if (s !in a.active) a.active.add(s)
        ok()
    }

    route("POST", "$C/fcm-token") { r ->
        val a = st.me(r)
        val t = r.str("token")
        // "" unregisters this device
        if (t.isEmpty()) a.fcm.clear() else { st.accounts.values.forEach { it.fcm.remove(t) }; a.fcm.add(t) }
        ok()
    }
    route("POST", "$C/avatar") { r ->
        val a = st.me(r)
        a.avatarUrl = "/uploads/${st.upload(r.raw)}.jpg"
        json(JSONObject().put("avatar_url", a.avatarUrl))
    }
    route("DELETE", "$C/avatar") { r -> st.me(r).avatarUrl = ""; ok() }

    route("GET", "$C/feedback") { r -> json(st.feedbackList("c:" + st.me(r).id)) }
    route("POST", "$C/feedback") { r -> st.feedbackSubmit("c:" + st.me(r).id, r) }
    route("POST", "$C/feedback/{id}/seen") { r -> st.feedbackSeen("c:" + st.me(r).id, r.p["id"]!!) }

    route("GET", "$C/export") { r ->
        val a = st.me(r)
        val o = JSONObject().put("exported_at", nowIso()).put("profile", st.profile(a))
            .put("bookings", JSONArray(st.bookings.values.filter { st.mine(a, it) }.map { st.myBookingJson(it) }))
            .put("businesses", JSONArray(a.active)).put("archived", JSONArray(a.archived)).put("blocked", JSONArray(a.blocked))
        text(200, "application/json; charset=utf-8", o.toString(2))
    }
    route("POST", "$C/delete/request-code") { r ->
        val a = st.me(r)
        val phone = a.phone ?: throw Http(409, "Спершу підтвердіть номер телефону")
        a.deleteCode = sixDigits()
        send("telegram", phone, "Код для видалення профілю: ${a.deleteCode}")
        ok()
    }
    route("POST", "$C/delete/confirm") { r ->
        val a = st.me(r)
        var code = r.str("code")
        if (!Regex("^\\d{6}$").matches(code) && Regex("^\\d{6}$").matches(r.str("scope"))) code = r.str("scope")
        if (a.deleteCode == null || code != a.deleteCode) throw Http(400, "Невірний код")
        a.deleteCode = null
        a.deletedAt = System.currentTimeMillis()
        a.fcm.clear()
        ok()
    }
}

/** Sends the reminder pushes that have come due (day before at reminder_day_time; N hours before). */
internal fun State.tick() {
    val now = java.time.LocalDateTime.now()
    for (bk in bookings.values) {
        val d = date(bk.date) ?: continue
        val t = mins(bk.time) ?: continue
        val start = d.atStartOfDay().plusMinutes(t.toLong())
        if (!start.isAfter(now)) continue
        val day = mins(bk.remDay)
        if (day != null && !bk.sentDay && !now.isBefore(d.minusDays(1).atStartOfDay().plusMinutes(day.toLong()))) {
            bk.sentDay = true; notifyClient(bk, "reminder")
        }
        if (bk.remHours > 0 && !bk.sentSoon && !now.isBefore(start.minusHours(bk.remHours.toLong()))) {
            bk.sentSoon = true; notifyClient(bk, "reminder_soon")
        }
    }
}
