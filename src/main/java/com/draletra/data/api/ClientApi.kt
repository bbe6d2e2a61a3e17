/*
 * Wraps the Draletra client HTTP API. Each suspend method builds an OkHttp request, usually with a
 * JSON body, and passes it to execute or executeRaw, which run the blocking call on the IO
 * dispatcher. Most requests start from authReq, which adds the x-client-id header. register,
 * uploadFeedbackImage and book are built without that header. A non-2xx reply becomes an
 * ApiException carrying the server's "error" text and status code. GET replies that parse are
 * stored in ApiCache by full URL, and a later network IOException on the same URL returns that
 * stored body instead of failing.
 */
package com.draletra.data.api

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Клиентское API Draletra. Авторизация — заголовком x-client-id.
 *  GET-запросы кешируются ApiCache: при сетевой ошибке отдаются последние данные. */
class ClientApi(private val baseUrl: String, private val clientId: String? = null) {

    /**
     * A single client per ClientApi instance with a 15 second connect timeout and a 30 second read
     * timeout.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * Trailing slashes are stripped so that appending "/api/..." never produces a double slash;
     * for example, "host//" becomes "host".
     */
    private val root = baseUrl.trimEnd('/')

    /**
     * Registration is a POST without the x-client-id header, so it is never cached and works
     * before any client id exists.
     */
    suspend fun register(): String {
        val req = Request.Builder().url("$root/api/client/register")
            .post("{}".toRequestBody(JSON_MEDIA)).build()
        // A missing or blank client_id is turned into an ApiException rather than returning an
        // empty id.
        return execute(req).optString("client_id", "")
            .ifBlank { throw ApiException("Сервер не повернув client_id") }
    }

    // ── Настройки/профиль ──

    suspend fun changePassword(oldPassword: String, newPassword: String) {
        val body = JSONObject().put("old_password", oldPassword).put("new_password", newPassword)
            .toString().toRequestBody(JSON_MEDIA)
        execute(authReq("$root/api/client/change-password").post(body).build())
    }

    /**
     * This is a GET, so when the network fails the last stored profile is returned instead of an
     * error.
     */
    suspend fun getProfile(): JSONObject = execute(authReq("$root/api/client/profile").get().build())

    suspend fun saveProfile(
        name: String,
        phone: String,
        birthday: String,
        avatar: String,
        reminderDayTime: String? = null,
        reminderHoursBefore: Int? = null,
    ) {
        val obj = JSONObject().put("name", name).put("phone", phone)
            .put("birthday", birthday).put("avatar", avatar)
        // The optional reminder fields are left out of the body when null, not sent as JSON null.
        reminderDayTime?.let { obj.put("reminder_day_time", it) }
        reminderHoursBefore?.let { obj.put("reminder_hours_before", it) }
        execute(authReq("$root/api/client/profile")
            .put(obj.toString().toRequestBody(JSON_MEDIA)).build())
    }

    suspend fun reminderDefaults(dayTime: String, hoursBefore: Int, applyToAll: Boolean) {
        val body = JSONObject().put("day_time", dayTime).put("hours_before", hoursBefore)
            .put("apply_to_all", applyToAll).toString().toRequestBody(JSON_MEDIA)
        execute(authReq("$root/api/client/reminder-defaults").put(body).build())
    }

    suspend fun setMuted(muted: Boolean) {
        val body = JSONObject().put("muted", muted).toString().toRequestBody(JSON_MEDIA)
        execute(authReq("$root/api/client/mute").put(body).build())
    }

    suspend fun submitReview(slug: String, id: Long, stars: Int, onTime: String, comment: String) {
        val body = JSONObject().put("stars", stars).put("on_time", onTime).put("comment", comment)
            .toString().toRequestBody(JSON_MEDIA)
        execute(authReq("$root/api/client/bookings/$slug/$id/review").put(body).build())
    }

    suspend fun setEta(slug: String, id: Long, status: String, minutes: Int) {
        val body = JSONObject().put("status", status).put("minutes", minutes)
            .toString().toRequestBody(JSON_MEDIA)
        execute(authReq("$root/api/client/bookings/$slug/$id/eta").put(body).build())
    }

    suspend fun cancelBooking(slug: String, id: Long) {
        execute(authReq("$root/api/client/bookings/$slug/$id").delete().build())
    }

    suspend fun archiveBusiness(slug: String) {
        // The POST carries an empty body labelled as JSON. Any reply object is discarded here,
        // while restoreBusiness and removeBusiness return theirs.
        execute(authReq("$root/api/client/businesses/$slug/archive").post("".toRequestBody(JSON_MEDIA)).build())
    }

    suspend fun restoreBusiness(slug: String): JSONObject =
        execute(authReq("$root/api/client/businesses/$slug/restore").post("".toRequestBody(JSON_MEDIA)).build())

    suspend fun removeBusiness(slug: String): JSONObject =
        execute(authReq("$root/api/client/businesses/$slug").delete().build())

    suspend fun blockBusiness(slug: String) {
        execute(authReq("$root/api/client/businesses/$slug/block").post("".toRequestBody(JSON_MEDIA)).build())
    }

    suspend fun unblockBusiness(slug: String) {
        execute(authReq("$root/api/client/businesses/$slug/unblock").post("".toRequestBody(JSON_MEDIA)).build())
    }

    suspend fun dismissCancellation(slug: String, id: Long) {
        execute(authReq("$root/api/client/cancellations/$slug/$id").delete().build())
    }

    suspend fun updateBookingReminders(slug: String, id: Long, dayTime: String, hoursBefore: Int) {
        val body = JSONObject().put("day_time", dayTime).put("hours_before", hoursBefore)
            .toString().toRequestBody(JSON_MEDIA)
        execute(authReq("$root/api/client/bookings/$slug/$id/reminders").put(body).build())
    }

    suspend fun registerFcmToken(token: String) {
        val body = JSONObject().put("token", token).toString().toRequestBody(JSON_MEDIA)
        execute(authReq("$root/api/client/fcm-token").post(body).build())
    }

    suspend fun uploadAvatar(jpegBytes: ByteArray): String {
        val body = jpegBytes.toRequestBody("image/jpeg".toMediaType())
        // Returns an empty string when the reply has no avatar_url.
        return execute(authReq("$root/api/client/avatar").post(body).build())
            .optString("avatar_url", "")
    }

    suspend fun deleteAvatar() {
        execute(authReq("$root/api/client/avatar").delete().build())
    }

    suspend fun feedbackList(): JSONArray {
        // A missing "threads" array yields an empty JSONArray. Being a GET, the list falls back to
        // the cached copy when offline.
        return execute(authReq("$root/api/client/feedback").get().build())
            .optJSONArray("threads") ?: JSONArray()
    }

    /** Обращение (feedback). Непустой threadId — дослать сообщение в существующий диалог. */
    suspend fun feedbackSubmit(
        category: String?, text: String, threadId: String?, keys: List<String>,
    ) {
        val b = JSONObject().put("text", text)
        // A null or blank threadId starts a new thread. Only then are category (default
        // "opinion"), platform, app_version and context sent.
        if (!threadId.isNullOrBlank()) {
            b.put("thread_id", threadId)
        } else {
            b.put("category", category ?: "opinion")
                .put("platform", "android").put("app_version", "1.0.0")
                .put("context", "client-app")
        }
        // attachment_keys is omitted entirely when there are no keys.
        if (keys.isNotEmpty()) b.put("attachment_keys", JSONArray(keys))
        execute(authReq("$root/api/client/feedback")
            .post(b.toString().toRequestBody(JSON_MEDIA)).build())
    }

    suspend fun feedbackSeen(id: String) {
        execute(authReq("$root/api/client/feedback/$id/seen")
            .post("{}".toRequestBody(JSON_MEDIA)).build())
    }

    /** Фото обращения → ключ вложения (null, если сервер его не вернул). */
    suspend fun uploadFeedbackImage(jpegBytes: ByteArray): String? {
        val body = jpegBytes.toRequestBody("image/jpeg".toMediaType())
        // Uploads go to /api/feedback/upload without the x-client-id header, and only the returned
        // key links the image to a later feedbackSubmit.
        val r = execute(Request.Builder().url("$root/api/feedback/upload").post(body).build())
        return r.optString("key", "").ifBlank { null }
    }

    // ── Бизнесы ──

    suspend fun businesses(): JSONObject = execute(authReq("$root/api/client/businesses").get().build())

    suspend fun addBusiness(slugOrLink: String): JSONObject {
        // The input is sent unchanged in the "slug" field, whether it is a slug or a link.
        val body = JSONObject().put("slug", slugOrLink).toString().toRequestBody(JSON_MEDIA)
        return execute(authReq("$root/api/client/businesses").post(body).build())
    }

    // ── Записи ──

    suspend fun myBookings(): JSONObject = execute(authReq("$root/api/client/bookings").get().build())

    /** Онлайн-запись к бизнесу (без заголовка x-client-id). */
    suspend fun book(slug: String, date: String, time: String, fields: Map<String, String>): JSONObject {
        val f = JSONObject()
        // Every field value is put as a string into a nested "fields" object.
        fields.forEach { (k, v) -> f.put(k, v) }
        val body = JSONObject().put("date", date).put("time", time).put("fields", f)
            .also { if (!clientId.isNullOrBlank()) it.put("client_app_id", clientId) }
            .toString().toRequestBody(JSON_MEDIA)
        // Booking uses the business's own path, root/slug/api/book, and identifies the app only
        // through client_app_id in the body, which is added only when clientId is non-blank.
        val req = Request.Builder().url("$root/$slug/api/book").post(body).build()
        return execute(req)
    }

    // ── Конфиденциальность ──

    /** Выгрузка данных аккаунта — сырой текст ответа. */
    suspend fun exportData(): String =
        executeRaw(authReq("$root/api/client/export").get().build())

    /** Запрос кода подтверждения удаления. */
    suspend fun requestDeleteCode() {
        execute(authReq("$root/api/client/delete/request-code")
            .post("{}".toRequestBody(JSON_MEDIA)).build())
    }

    suspend fun confirmDelete(code: String, scope: String) {
        val body = JSONObject().put("code", code).put("scope", scope)
            .toString().toRequestBody(JSON_MEDIA)
        execute(authReq("$root/api/client/delete/confirm").post(body).build())
    }

    // ── Стать специалистом ──

    suspend fun becomeSpecialist(
        name: String, slotMinutes: Int, maxBookingDays: Int, weekdaySchedule: JSONObject,
    ): JSONObject {
        // weekdaySchedule is nested as a JSON object, not as a string.
        val body = JSONObject()
            .put("name", name).put("slot_minutes", slotMinutes)
            .put("max_booking_days", maxBookingDays).put("weekday_schedule", weekdaySchedule)
            .toString().toRequestBody(JSON_MEDIA)
        // Builds the header directly instead of through authReq, with the same empty-string
        // fallback.
        val req = Request.Builder().url("$root/api/platform/become-specialist")
            .header("x-client-id", clientId ?: "")
            .post(body).build()
        return execute(req)
    }

    /** Тот же запрос, что и becomeSpecialist, но с пустым телом. */
    suspend fun openExistingBusiness(): JSONObject {
        // Same endpoint as becomeSpecialist with an empty object body and no name or schedule
        // fields.
        val req = Request.Builder().url("$root/api/platform/become-specialist")
            .header("x-client-id", clientId ?: "")
            .post("{}".toRequestBody(JSON_MEDIA)).build()
        return execute(req)
    }

    // ── транспорт ──

    private fun authReq(url: String) =
        Request.Builder().url(url).header("x-client-id", clientId ?: "")

    /** Сырой ответ (для выгрузки данных — не JSON-объект). */
    private suspend fun executeRaw(req: Request): String = withContext(Dispatchers.IO) {
        // Unlike execute, this never touches ApiCache. Any network failure propagates, and the
        // body is returned as raw text without JSON parsing.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // If the error body is not JSON, the whole text is the message. If it is JSON
                // without "error", the raw text is used as well.
                val msg = try { JSONObject(text).optString("error", text) } catch (e: Exception) { text }
                throw ApiException(msg, resp.code)
            }
            text
        }
    }

    private suspend fun execute(req: Request): JSONObject = withContext(Dispatchers.IO) {
        // Only GET requests get a cache key, which is the full URL including any query. Mutating
        // requests are never stored or replayed.
        val cacheKey = if (req.method == "GET") req.url.toString() else null
        try {
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // The error message follows the same rule as executeRaw, and the HTTP status
                    // code travels with the exception.
                    val msg = try { JSONObject(text).optString("error", text) } catch (e: Exception) { text }
                    throw ApiException(msg, resp.code)
                }
                // Only successful responses that parse reach the cache. A blank body is stored and
                // parsed as "{}", so an empty 2xx reply yields an empty object rather than a parse error.
                val body = text.ifBlank { "{}" }
                // The write happens only after JSONObject parsing succeeds, so a malformed 2xx
                // body throws and leaves the previous cache entry in place.
                JSONObject(body).also { cacheKey?.let { k -> ApiCache.write(k, body) } }
            }
        } catch (e: IOException) {
            // сетевые проблемы (не ApiException) → отдаём последние сохранённые данные
            if (e !is ApiException) {
                // A cached body returns straight out of withContext as the result. With no entry,
                // or for non-GET requests, control falls through to rethrow.
                cacheKey?.let { k -> ApiCache.read(k)?.let { cached -> return@withContext JSONObject(cached) } }
            }
            // ApiException, parse errors outside this catch and uncached network failures all
            // reach the caller.
            throw e
        }
    }

    companion object {
        /**
         * Shared media type for every JSON body. Image uploads use image/jpeg instead.
         */
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}
