/*
 * Wraps a slug-scoped HTTP JSON API and some root-level account routes as suspend functions that
 * return org.json objects. Slug methods build baseUrl/slug/api/... URLs, add the x-auth-token
 * header on admin routes, and pass through get into execute. execute runs the blocking OkHttp call
 * on Dispatchers.IO, turns non-2xx replies into ApiException and parses the body. Successful GET
 * bodies are written to ApiCache under their full URL and served back when a later GET to that URL
 * fails with an IOException. The export methods read raw text or bytes themselves. The companion's
 * calls take baseUrl per call, send no admin token and build a fresh client each time.
 */
package com.draletra.data.api

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Клиент к публичному и защищённому (заголовок x-auth-token) API Draletra.
 */
class DraletraApi(private val baseUrl: String, private val slug: String, private val token: String? = null) {

    /**
     * One client is shared by every instance call; connects give up after 15 seconds and reads
     * after 30.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Same value as baseUrl; every instance URL is built by appending "/" and the slug or a path
     * to it, and payHost returns it unchanged.
     */
    private val root = baseUrl

    // ── Публичные ──────────────────────────────────────────────────────────────────

    suspend fun info(): JSONObject = get("$root/$slug/api/info", auth = false)

    /**
     * from is inserted into the query as given; days defaults to 30, so days(X) requests
     * ...?from=X&days=30.
     */
    suspend fun days(from: String, days: Int = 30): JSONObject =
        get("$root/$slug/api/days?from=$from&days=$days", auth = false)

    /**
     * grid=true appends "&grid=1"; false omits the parameter entirely rather than sending 0.
     */
    suspend fun slots(date: String, grid: Boolean = false): JSONObject =
        get("$root/$slug/api/slots?date=$date" + (if (grid) "&grid=1" else ""), auth = false)

    suspend fun publicTopPurposes(): List<String> {
        val res = get("$root/$slug/api/purposes/top", auth = false)
        // A reply without a "purposes" array yields an empty list instead of an error.
        val arr = res.optJSONArray("purposes") ?: return emptyList()
        // Builds the list by index, so its order matches the server array.
        return List(arr.length()) { arr.getString(it) }
    }

    // ── Защищённые (ключ) ────────────────────────────────────────────────────────────

    suspend fun check(): Boolean = try {
        get("$root/$slug/api/admin/check", auth = true); true
    } catch (e: ApiException) {
        // 401 and 404 map to false; any other HTTP code is rethrown, so a 500 still reaches the
        // caller. Because this is a GET, an earlier successful check is cached, and when the
        // network fails execute returns that cached body, making the result true.
        if (e.httpCode == 401 || e.httpCode == 404) false else throw e
    }

    suspend fun adminBookings(from: String? = null): JSONObject {
        // Without from no query string is sent; with it, from is appended as given.
        val suffix = if (from != null) "?from=$from" else ""
        // Each distinct suffix is a separate cache key in execute, so offline fallback only covers
        // from values already fetched.
        return get("$root/$slug/api/admin/bookings$suffix", auth = true)
    }

    suspend fun searchClientsAny(q: String? = null): JSONObject {
        // Null or blank q sends no parameter; otherwise q is form-encoded as UTF-8, so a space
        // becomes "+".
        val url = if (q.isNullOrBlank()) "$root/$slug/api/admin/clients/search"
        else "$root/$slug/api/admin/clients/search?q=" + URLEncoder.encode(q, "UTF-8")
        return get(url, auth = true)
    }

    suspend fun topPurposes(q: String? = null): List<String> {
        val url = if (q.isNullOrBlank()) "$root/$slug/api/admin/purposes/top"
        else "$root/$slug/api/admin/purposes/top?q=" + URLEncoder.encode(q, "UTF-8")
        val res = get(url, auth = true)
        // Same empty-list fallback as publicTopPurposes, but over the authenticated route and with
        // the optional q filter.
        val arr = res.optJSONArray("purposes") ?: return emptyList()
        return List(arr.length()) { arr.getString(it) }
    }

    /**
     * Each new sinceMs value produces a new URL and therefore a new cache entry; offline, only a
     * since value fetched before can be answered from cache.
     */
    suspend fun adminNotifications(sinceMs: Long): JSONObject =
        get("$root/$slug/api/admin/notifications?since=$sinceMs", auth = true)

    suspend fun adminSettings(): JSONObject = get("$root/$slug/api/admin/settings", auth = true)

    suspend fun saveSettings(payload: JSONObject) {
        // POST requests are never cached, because execute only builds a cache key for GET.
        val req = Request.Builder()
            .url("$root/$slug/api/admin/settings")
            .post(payload.toString().toRequestBody(JSON_MEDIA))
            .header("x-auth-token", token ?: "")
            .build()
        // The parsed reply is discarded; a non-2xx status still throws from execute.
        execute(req)
    }

    /** Смена пароля специалиста. */
    suspend fun adminChangePassword(oldPassword: String, newPassword: String) {
        // Both passwords travel in the JSON body, not in the URL.
        val body = JSONObject().put("old_password", oldPassword).put("new_password", newPassword)
            .toString().toRequestBody(JSON_MEDIA)
        val req = Request.Builder().url("$root/$slug/api/admin/change-password").post(body)
            .header("x-auth-token", token ?: "").build()
        execute(req)
    }

    /** Шаблоны оплаты. */
    suspend fun getPaymentTemplates(): JSONObject =
        get("$root/$slug/api/admin/payment-templates", auth = true)

    suspend fun savePaymentTemplates(templates: JSONArray): JSONObject {
        // The whole templates array is wrapped as {"templates": [...]} and replaced in one
        // request.
        val body = JSONObject().put("templates", templates).toString().toRequestBody(JSON_MEDIA)
        val req = Request.Builder().url("$root/$slug/api/admin/payment-templates").put(body)
            .header("x-auth-token", token ?: "").build()
        // Uses PUT and returns the parsed reply, unlike most other write calls here, which discard
        // it.
        return execute(req)
    }

    /** Корневой адрес сервера (без slug). */
    fun payHost(): String = root

    /** PRO-модуль: статус подписки. */
    suspend fun getPro(): JSONObject = get("$root/$slug/api/admin/pro", auth = true)

    /** PRO-модуль: заявка на выбранный период. */
    suspend fun proClaim(period: String) {
        // period is sent as the string given, with no local check of its value.
        val body = JSONObject().put("period", period).toString().toRequestBody(JSON_MEDIA)
        val req = Request.Builder().url("$root/$slug/api/admin/pro/claim").post(body)
            .header("x-auth-token", token ?: "").build()
        execute(req)
    }

    /** Список клиентов. */
    suspend fun adminClients(): JSONObject = get("$root/$slug/api/admin/clients", auth = true)

    /** Кабинет «я как клиент у себя». */
    suspend fun myAppClient(): JSONObject = get("$root/$slug/api/admin/my-app-client", auth = true)

    /** История записей клиента. */
    suspend fun clientBookings(phone: String): JSONObject =
        get("$root/$slug/api/admin/clients/${URLEncoder.encode(phone, "UTF-8")}/bookings", auth = true)

    /** Сменить статус клиента. */
    suspend fun setClientStatus(phone: String, status: String) {
        // phone is form-encoded into the path, so a leading "+" becomes "%2B".
        val body = JSONObject().put("status", status).toString().toRequestBody(JSON_MEDIA)
        val req = Request.Builder()
            .url("$root/$slug/api/admin/clients/${URLEncoder.encode(phone, "UTF-8")}/status")
            .put(body).header("x-auth-token", token ?: "").build()
        execute(req)
    }

    /**
     * Partial update: only non-null arguments become keys, so updateClient(p, note = "x") sends
     * just {"note":"x"}, and with every optional argument null the body is "{}".
     */
    suspend fun updateClient(phone: String, masterName: String? = null, note: String? = null, regular: Boolean? = null, extra: Map<String, String>? = null) {
        val j = JSONObject()
        if (masterName != null) j.put("master_name", masterName)
        if (note != null) j.put("note", note)
        if (regular != null) j.put("regular", regular)
        // Unlike updateBooking, an empty extra map is still sent, as "extra": {}.
        if (extra != null) j.put("extra", JSONObject(extra))
        val body = j.toString().toRequestBody(JSON_MEDIA)
        val req = Request.Builder()
            .url("$root/$slug/api/admin/clients/${URLEncoder.encode(phone, "UTF-8")}")
            .put(body).header("x-auth-token", token ?: "").build()
        execute(req)
    }

    /** Сохранить формы карточки клиента (поля): [(id,label,type)]. */
    suspend fun updateClientFields(fields: List<Triple<String, String, String>>) {
        val arr = JSONArray()
        // Each Triple is destructured into id, label and type and becomes one object, kept in list
        // order.
        fields.forEach { (id, label, type) -> arr.put(JSONObject().put("id", id).put("label", label).put("type", type)) }
        // Posted to the settings URL that saveSettings also uses, with client_fields as the only
        // key.
        val payload = JSONObject().put("client_fields", arr).toString()
        val body = payload.toRequestBody(JSON_MEDIA)
        val req = Request.Builder().url("$root/$slug/api/admin/settings").post(body)
            .header("x-auth-token", token ?: "").build()
        execute(req)
    }

    /** Загрузка аватара бизнеса: JPEG-байты → возвращает avatar_url. */
    suspend fun uploadBusinessAvatar(jpegBytes: ByteArray): String {
        // The bytes are sent as the raw request body typed image/jpeg, not as a multipart form.
        val body = jpegBytes.toRequestBody("image/jpeg".toMediaType())
        val req = Request.Builder().url("$root/$slug/api/admin/avatar").post(body)
            .header("x-auth-token", token ?: "").build()
        // A reply without avatar_url yields an empty string rather than null.
        return execute(req).optString("avatar_url", "")
    }

    // Обратная связь.
    // Список тредов этого специалиста (threads).
    suspend fun feedbackList(): JSONArray {
        val req = Request.Builder().url("$root/$slug/api/admin/feedback").get()
            .header("x-auth-token", token ?: "").build()
        // A reply without a "threads" array yields an empty array.
        return execute(req).optJSONArray("threads") ?: JSONArray()
    }
    // Отправка: новое обращение (без threadId → с category) или ответ в тред.
    suspend fun feedbackSubmit(category: String?, text: String, threadId: String?, keys: List<String>) {
        val b = JSONObject().put("text", text)
        // A reply into a thread carries text and thread_id only; a new thread instead gets
        // category, defaulting to "opinion", plus fixed platform, app_version and context values.
        if (!threadId.isNullOrBlank()) b.put("thread_id", threadId)
        else b.put("category", category ?: "opinion").put("platform", "android").put("app_version", "1.0.0").put("context", "specialist-app")
        // An empty keys list omits attachment_keys altogether.
        if (keys.isNotEmpty()) b.put("attachment_keys", JSONArray(keys))
        val req = Request.Builder().url("$root/$slug/api/admin/feedback")
            .post(b.toString().toRequestBody(JSON_MEDIA)).header("x-auth-token", token ?: "").build()
        execute(req)
    }
    suspend fun feedbackSeen(id: String) {
        // id goes into the path as given; the body is an empty JSON object.
        val req = Request.Builder().url("$root/$slug/api/admin/feedback/$id/seen")
            .post("{}".toRequestBody(JSON_MEDIA))
            .header("x-auth-token", token ?: "").build()
        execute(req)
    }
    /** Вложение обращения (фото): JPEG байты → key для attachment_keys, или null. */
    suspend fun uploadFeedbackImage(jpegBytes: ByteArray): String? {
        // Uploads to a root path outside the slug, without the auth header.
        val body = jpegBytes.toRequestBody("image/jpeg".toMediaType())
        // Публичный endpoint (x-auth-token не нужен).
        val req = Request.Builder().url("$root/api/feedback/upload")
            .post(body).build()
        // A missing or blank key becomes null, so callers can tell that no attachment key came
        // back.
        return execute(req).optString("key", "").takeIf { it.isNotBlank() }
    }

    suspend fun deleteBusinessAvatar() {
        // DELETE with no body removes the current avatar.
        val req = Request.Builder().url("$root/$slug/api/admin/avatar").delete()
            .header("x-auth-token", token ?: "").build()
        execute(req)
    }

    /** Регистрация FCM-токена телефона специалиста. */
    suspend fun registerFcmToken(fcmToken: String) {
        val body = JSONObject().put("token", fcmToken).toString().toRequestBody(JSON_MEDIA)
        val req = Request.Builder()
            .url("$root/$slug/api/admin/fcm-token")
            .post(body)
            .header("x-auth-token", token ?: "")
            .build()
        // Registration uses POST; deleteFcmToken sends the same {"token": ...} body to the same
        // URL with DELETE.
        execute(req)
    }

    /** Снять FCM-токен с аккаунта специалиста. */
    suspend fun deleteFcmToken(fcmToken: String) {
        val body = JSONObject().put("token", fcmToken).toString().toRequestBody(JSON_MEDIA)
        val req = Request.Builder()
            .url("$root/$slug/api/admin/fcm-token")
            .delete(body)
            .header("x-auth-token", token ?: "")
            .build()
        execute(req)
    }

    /** Создать запись → id созданной брони (или -1). */
    suspend fun createBooking(date: String, time: String, durationMinutes: Int, name: String, phone: String, purpose: String?, extras: Map<String, String> = emptyMap()): Long {
        // date, time, duration, name and phone are always sent; durationMinutes goes as a JSON
        // number.
        val body = JSONObject().put("date", date).put("time", time)
            .put("duration_minutes", durationMinutes).put("name", name).put("phone", phone)
        // A null or blank purpose is left out of the body.
        if (!purpose.isNullOrBlank()) body.put("purpose", purpose)
        // Extras are copied into a nested "fields" object; an empty map omits "fields".
        if (extras.isNotEmpty()) { val f = JSONObject(); for ((k,v) in extras) f.put(k, v); body.put("fields", f) }
        val req = Request.Builder()
            .url("$root/$slug/api/admin/bookings")
            .post(body.toString().toRequestBody(JSON_MEDIA))
            .header("x-auth-token", token ?: "")
            .build()
        val res = execute(req)
        // A reply without an "id" number gives -1.
        return res.optLong("id", -1)
    }

    suspend fun confirm(id: Long) {
        val req = Request.Builder()
            .url("$root/$slug/api/admin/confirm/$id")
            .post("".toRequestBody(JSON_MEDIA))
            .header("x-auth-token", token ?: "")
            .build()
        execute(req)
    }

    /**
     * Partial update: only non-null arguments are sent, so updateBooking(5, time = "10:00") PUTs
     * {"time":"10:00"} to .../bookings/5.
     */
    suspend fun updateBooking(id: Long, date: String? = null, time: String? = null, durationMinutes: Int? = null, confirmed: Boolean? = null, purpose: String? = null, extras: Map<String, String>? = null) {
        val body = JSONObject()
        if (date != null) body.put("date", date)
        if (time != null) body.put("time", time)
        if (durationMinutes != null) body.put("duration_minutes", durationMinutes)
        if (confirmed != null) body.put("confirmed", confirmed)
        if (purpose != null) body.put("purpose", purpose)
        // Both null and empty extras omit "fields", so this call never sends an empty fields
        // object.
        if (extras != null && extras.isNotEmpty()) { val f = JSONObject(); for ((k,v) in extras) f.put(k, v); body.put("fields", f) }
        val req = Request.Builder()
            .url("$root/$slug/api/admin/bookings/$id")
            .put(body.toString().toRequestBody(JSON_MEDIA))
            .header("x-auth-token", token ?: "")
            .build()
        execute(req)
    }

    /**
     * rateMeeting, markNoShow and clearMeeting all PUT a one-key body here and return the parsed
     * reply.
     */
    private suspend fun markMeeting(id: Long, body: JSONObject): JSONObject {
        val req = Request.Builder()
            .url("$root/$slug/api/admin/bookings/$id/mark")
            .put(body.toString().toRequestBody(JSON_MEDIA))
            .header("x-auth-token", token ?: "")
            .build()
        return execute(req)
    }

    /** Оценка встречи звёздами. */
    suspend fun rateMeeting(id: Long, stars: Int): JSONObject =
        markMeeting(id, JSONObject().put("stars", stars))

    /** Отметить неявку. */
    suspend fun markNoShow(id: Long): JSONObject =
        markMeeting(id, JSONObject().put("no_show", true))

    /** Снять неявку/оценку. */
    suspend fun clearMeeting(id: Long): JSONObject =
        markMeeting(id, JSONObject().put("clear", true))

    suspend fun deleteBooking(id: Long) {
        // Removes the booking itself; dismissCancellation below targets the separate cancellations
        // path.
        val req = Request.Builder()
            .url("$root/$slug/api/admin/bookings/$id")
            .delete()
            .header("x-auth-token", token ?: "")
            .build()
        execute(req)
    }

    /** Удалить отмену. */
    suspend fun dismissCancellation(id: Long) {
        val req = Request.Builder()
            .url("$root/$slug/api/admin/cancellations/$id")
            .delete()
            .header("x-auth-token", token ?: "")
            .build()
        execute(req)
    }

    suspend fun setSlotBlock(date: String, time: String, blocked: Boolean) {
        // The same endpoint both blocks and unblocks a slot, chosen by the blocked flag.
        val body = JSONObject().put("date", date).put("time", time).put("blocked", blocked).toString().toRequestBody(JSON_MEDIA)
        val req = Request.Builder()
            .url("$root/$slug/api/admin/slot-block")
            .put(body)
            .header("x-auth-token", token ?: "")
            .build()
        execute(req)
    }

    /** Экспорт бизнеса: тело ответа как текст. */
    suspend fun exportBusiness(): String = withContext(Dispatchers.IO) {
        // Bypasses execute, so the reply is neither cached nor parsed and is returned as raw text.
        val req = Request.Builder()
            .url("$root/$slug/api/admin/export")
            .get()
            .header("x-auth-token", token ?: "")
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            if (!resp.isSuccessful) {
                // The message is the "error" field when the body is JSON, otherwise the raw text,
                // without the "HTTP code:" prefix that execute adds.
                throw ApiException(try { JSONObject(text).optString("error", text) } catch (e: Exception) { text }, resp.code)
            }
            // A successful reply with no body returns "".
            text
        }
    }

    /** Excel-отчёт по клиентам (байты xlsx). */
    suspend fun exportClientsExcel(): ByteArray = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("$root/$slug/api/admin/clients/export.xlsx")
            .get()
            .header("x-auth-token", token ?: "")
            .build()
        client.newCall(req).execute().use { resp ->
            val bytes = resp.body?.bytes() ?: ByteArray(0)
            if (!resp.isSuccessful) {
                // Error bytes are decoded with String(bytes), the platform default charset, then
                // handled as in exportBusiness.
                throw ApiException(try { JSONObject(String(bytes)).optString("error", String(bytes)) } catch (e: Exception) { String(bytes) }, resp.code)
            }
            // Returned unparsed; an absent body gives an empty array.
            bytes
        }
    }

    /** Запросить код подтверждения удаления. */
    suspend fun requestDeleteCode(scope: String) {
        val body = JSONObject().put("scope", scope).toString().toRequestBody(JSON_MEDIA)
        // Asks the server for a code for scope; confirmDelete then sends that code together with
        // the same scope.
        val req = Request.Builder().url("$root/$slug/api/admin/delete/request-code").post(body)
            .header("x-auth-token", token ?: "").build()
        execute(req)
    }

    /** Подтвердить удаление кодом. */
    suspend fun confirmDelete(code: String, scope: String) {
        val body = JSONObject().put("code", code).put("scope", scope).toString().toRequestBody(JSON_MEDIA)
        val req = Request.Builder().url("$root/$slug/api/admin/delete/confirm").post(body)
            .header("x-auth-token", token ?: "").build()
        execute(req)
    }

    // ── Внутреннее ──────────────────────────────────────────────────────────────────

    private suspend fun get(url: String, auth: Boolean): JSONObject {
        // Only GET requests go through here, so every call via get is eligible for the cache.
        val b = Request.Builder().url(url).get()
        // auth=false leaves the header off; with auth=true and a null token the header is sent
        // with an empty value.
        if (auth) b.header("x-auth-token", token ?: "")
        return execute(b.build())
    }

    private suspend fun execute(req: Request): JSONObject = withContext(Dispatchers.IO) {
        // Офлайн-кэш: успешный GET пишем в кэш, при сетевой ошибке GET
        // отдаём последний сохранённый ответ.
        val cacheKey = if (req.method == "GET") req.url.toString() else null
        // The try covers both the network call and the parsing of the reply.
        try {
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                if (!resp.isSuccessful) {
                    // A 409 with {"error":"slot taken"} gives "HTTP 409: slot taken"; a 502 with
                    // plain "Bad Gateway" gives "HTTP 502: Bad Gateway".
                    val msg = try { JSONObject(text).optString("error", text) } catch (e: Exception) { text }
                    throw ApiException("HTTP ${resp.code}: $msg", httpCode = resp.code)
                }
                // A blank 2xx body becomes "{}", so replies with no content to DELETE or confirm
                // still parse.
                val body = text.ifBlank { "{}" }
                // Cached only once it parses, so a 2xx page that is not JSON never replaces it.
                JSONObject(body).also { if (cacheKey != null) ApiCache.write(cacheKey, body) }
            }
        } catch (e: IOException) {
            // ApiException (ответ сервера с ошибкой) кэшем не подменяем — только сетевые сбои.
            if (e !is ApiException && cacheKey != null) {
                // Only GET requests reach the lookup; with no stored entry the original exception
                // is rethrown.
                val cached = ApiCache.read(cacheKey)
                // return@withContext leaves the whole IO block with the cached object instead of
                // throwing.
                if (cached != null) return@withContext JSONObject(cached)
            }
            throw e
        }
    }

    companion object {
        /**
         * Shared by instance and companion calls for every JSON request body.
         */
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

        /**
         * Обмен одноразового magic-токена; без admin-токена.
         */
        suspend fun exchangeMagicToken(baseUrl: String, magicToken: String): JSONObject {
            // The companion has no instance client, so each call builds its own with the same
            // timeouts.
            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
            val body = JSONObject().put("token", magicToken).toString().toRequestBody(JSON_MEDIA)
            val req = Request.Builder()
                .url(baseUrl + "/api/mobile/exchange")
                .post(body)
                .build()
            return withContext(Dispatchers.IO) {
                // Unlike plainCall, the body is parsed as is, with no blank-to-empty-object
                // default.
                client.newCall(req).execute().use { resp ->
                    val text = resp.body?.string() ?: ""
                    if (!resp.isSuccessful) {
                        val msg = try { JSONObject(text).optString("error", text) } catch (e: Exception) { text }
                        // Same message format as execute, including the "HTTP code:" prefix.
                        throw ApiException("HTTP ${resp.code}: $msg", httpCode = resp.code)
                    }
                    JSONObject(text)
                }
            }
        }

        // Вход в платформу по телефону и паролю.
        suspend fun platformLogin(baseUrl: String, phone: String, password: String): JSONObject {
            val body = JSONObject().put("phone", phone).put("password", password)
            // Sent through plainCall as a POST; a non-2xx reply throws ApiException with the
            // server's error text.
            return plainCall(baseUrl, "/api/platform/login", "POST", body)
        }

        // Поиск аккаунта по телефону.
        suspend fun accountLookup(baseUrl: String, phone: String): JSONObject =
            plainCall(baseUrl, "/api/account/lookup", "POST", JSONObject().put("phone", phone))

        // Запуск подтверждения телефона.
        suspend fun clientVerifyStart(baseUrl: String, phone: String): JSONObject =
            plainCall(baseUrl, "/api/client/verify/start", "POST", JSONObject().put("phone", phone))

        // Проверка статуса подтверждения; тело ответа отдаётся и при ошибке.
        suspend fun clientVerifyCheck(baseUrl: String, token: String): JSONObject =
            plainCall(baseUrl, "/api/client/verify/check?token=${URLEncoder.encode(token, "UTF-8")}", "GET", null, allowError = true)

        // Завершение подтверждения: токен + пароль (+ client_id, если есть).
        suspend fun clientVerifyFinish(baseUrl: String, token: String, password: String, clientId: String?): JSONObject {
            val b = JSONObject().put("token", token).put("password", password)
            // client_id is added only when non-blank; the same rule applies in
            // clientVerifyFirebase, clientLogin and clientRestore.
            if (!clientId.isNullOrBlank()) b.put("client_id", clientId)
            return plainCall(baseUrl, "/api/client/verify/finish", "POST", b)
        }

        // Подтверждение телефона через Firebase idToken + пароль.
        suspend fun clientVerifyFirebase(baseUrl: String, idToken: String, password: String, clientId: String?): JSONObject {
            // The token key here is "idToken", while the other verify calls use "token".
            val b = JSONObject().put("idToken", idToken).put("password", password)
            if (!clientId.isNullOrBlank()) b.put("client_id", clientId)
            return plainCall(baseUrl, "/api/client/verify-firebase", "POST", b)
        }

        // Вход клиента по телефону и паролю.
        suspend fun clientLogin(baseUrl: String, phone: String, password: String, clientId: String?): JSONObject {
            val b = JSONObject().put("phone", phone).put("password", password)
            if (!clientId.isNullOrBlank()) b.put("client_id", clientId)
            return plainCall(baseUrl, "/api/client/login", "POST", b)
        }

        // Восстановление доступа клиента.
        suspend fun clientRestore(baseUrl: String, phone: String, password: String, clientId: String?): JSONObject {
            val b = JSONObject().put("phone", phone).put("password", password)
            if (!clientId.isNullOrBlank()) b.put("client_id", clientId)
            return plainCall(baseUrl, "/api/client/restore", "POST", b)
        }

        // Восстановление доступа к платформе.
        suspend fun platformRestore(baseUrl: String, phone: String, password: String): JSONObject =
            plainCall(baseUrl, "/api/platform/restore", "POST", JSONObject().put("phone", phone).put("password", password))

        // JSON-вызов к корневым (не под /<slug>) роутам; без admin-токена.
        // allowError: не бросать при неуспешном ответе — тело отдаём всегда.
        private suspend fun plainCall(baseUrl: String, path: String, method: String, body: JSONObject?, allowError: Boolean = false): JSONObject {
            // A fresh client per call, with the same timeouts as the instance client.
            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
            val b = Request.Builder().url(baseUrl + path)
            // Any method other than "POST" becomes a GET and body is ignored; a POST with a null
            // body sends "{}".
            if (method == "POST") b.post((body?.toString() ?: "{}").toRequestBody(JSON_MEDIA)) else b.get()
            return withContext(Dispatchers.IO) {
                client.newCall(b.build()).execute().use { resp ->
                    val text = resp.body?.string() ?: ""
                    // With allowError true a non-2xx body is returned like a success, which is how
                    // clientVerifyCheck hands back the server's reply on failure.
                    if (!resp.isSuccessful && !allowError) {
                        val msg = try { JSONObject(text).optString("error", text) } catch (e: Exception) { text }
                        // A blank message falls back to "HTTP code"; otherwise the server text is
                        // used without that prefix.
                        throw ApiException(if (msg.isNullOrBlank()) "HTTP ${resp.code}" else msg, httpCode = resp.code)
                    }
                    // A blank body yields an empty object; a non-blank body that is not JSON makes
                    // the org.json constructor throw JSONException.
                    if (text.isBlank()) JSONObject() else JSONObject(text)
                }
            }
        }
    }
}
