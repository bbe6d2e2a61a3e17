/*
 * Maps JSON responses from DraletraApi into booking, day-schedule and calendar-colour models for a
 * specialist, and passes edits and status changes straight through to the same API. Every public
 * method builds a new client through api(), which reads the base URL, slug and token from
 * AuthStorage at call time, so changed credentials apply on the next call. The main path is
 * getDaySchedule: it fetches a day's bookings and slots, folds each multi-slot booking into its
 * start slot, and colours the day. getDaysStatus colours a month using the same colorFromCounts
 * rule.
 */
package com.draletra.data.repository

import com.draletra.data.api.DraletraApi
import com.draletra.data.auth.AuthStorage
import com.draletra.data.model.Booking
import com.draletra.data.model.CancellationInfo
import com.draletra.data.model.DayColor
import com.draletra.data.model.DaySchedule
import com.draletra.data.model.TimeSlot
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

class SpecialistPlanRepositoryImpl(private val auth: AuthStorage) : SpecialistPlanRepository {
    /**
     * A new client is built on each call rather than cached. error() throws IllegalStateException
     * when baseUrl or slug is null, while a null token is handed on as is.
     */
    private fun api(): DraletraApi = DraletraApi(
        auth.baseUrl ?: error("baseUrl not set"),
        auth.slug ?: error("slug not set"),
        auth.token,
    )

    override suspend fun getInfo(): BusinessInfo {
        val j = api().info()
        val name = j.optString("business_name", "")
        // A missing, zero or negative slot_minutes falls back to 30, so callers never get a
        // non-positive slot length.
        val slot = j.optInt("slot_minutes", 30).takeIf { it > 0 } ?: 30
        val address = j.optString("address", "")
        val rawAvatar = j.optString("avatar_url", "")
        // A relative avatar path is appended to the base URL after its trailing slash is trimmed,
        // so base "B/" and "/a.png" give "B/a.png". A value starting with "http" is kept as is,
        // and a blank one stays blank.
        val fullAvatar = if (rawAvatar.isBlank()) "" else {
            val base = auth.baseUrl?.trimEnd('/') ?: ""
            if (rawAvatar.startsWith("http")) rawAvatar else base + rawAvatar
        }
        // Keep the locally stored business name in sync
        if (name.isNotBlank()) auth.businessName = name
        return BusinessInfo(name = name, slotMinutes = slot, address = address, avatarUrl = fullAvatar)
    }

    override suspend fun getDaysStatus(month: YearMonth): Map<LocalDate, DayColor> {
        // Requests lengthOfMonth() days from the first of the month, so February in a leap year
        // asks for 29 days. A missing days array gives an empty map, while an entry with an
        // unparsable date throws.
        val j = api().days(month.atDay(1).format(DATE), month.lengthOfMonth())
        val arr = j.optJSONArray("days") ?: JSONArray()
        val map = mutableMapOf<LocalDate, DayColor>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            map[LocalDate.parse(o.getString("date"))] = parseDayColor(o)
        }
        return map
    }

    override suspend fun getDaySchedule(date: LocalDate): DaySchedule {
        // Makes two separate requests, each with its own client.
        val bookingsJson = api().adminBookings(date.format(DATE))
        val slotsJson = api().slots(date.format(DATE), true)

        val arr = bookingsJson.optJSONArray("bookings") ?: JSONArray()
        val parsed = (0 until arr.length()).map { parseBooking(arr.getJSONObject(it)) }
        // Bookings dated on other days are dropped even if the server returns them.
        val all = parsed.filter { it.date == date }
        // A request is a no_reserve booking that is not yet confirmed. It is listed apart and
        // takes no slot, while every other booking, including confirmed no_reserve ones, goes into
        // the slot grid.
        val requests = all.filter { it.noReserve && !it.confirmed }
        val bookings = all.filter { !(it.noReserve && !it.confirmed) }


        val cArr = bookingsJson.optJSONArray("cancellations") ?: JSONArray()
        // Cancellation dates stay strings, so they are compared with the ISO-formatted day.
        val cancellations = (0 until cArr.length()).map { parseCancellation(cArr.getJSONObject(it)) }
            .filter { it.date == date.format(DATE) }
            .sortedBy { it.time }

        data class Raw(val time: LocalTime, val available: Boolean, val inactive: Boolean, val past: Boolean)
        val slArr = slotsJson.optJSONArray("slots") ?: JSONArray()
        val closedByRule = slotsJson.optBoolean("closed", false)
        val rawSlots = (0 until slArr.length()).map {
            val o = slArr.getJSONObject(it)
            Raw(
                time = LocalTime.parse(o.getString("time")),
                available = o.optBoolean("available", false),
                inactive = o.optBoolean("inactive", false),
                past = o.optBoolean("past", false),
            )
        }
        // The step is the gap between the first two slots, so 09:00 and 09:30 give 30. It is at
        // least 1 minute and defaults to 60 when there are fewer than two slots.
        val step = if (rawSlots.size >= 2) {
            java.time.temporal.ChronoUnit.MINUTES.between(rawSlots[0].time, rawSlots[1].time)
                .toInt().coerceAtLeast(1)
        } else 60
        val total = rawSlots.size
        val free = rawSlots.count { it.available }
        val byStart = bookings.associateBy { it.time }
        val inService = mutableSetOf<LocalTime>()
        for (bk in bookings) {
            // The slot count rounds up, so 45 minutes with a 30-minute step gives 2 and marks
            // start+30 as in service. A zero duration still counts as 1.
            val kUsed = kotlin.math.ceil((bk.durationMinutes.toDouble() / step)).toInt().coerceAtLeast(1)
            for (k in 1 until kUsed) inService.add(bk.time.plusMinutes((step * k).toLong()))
        }
        // Counts raw slots that either start a booking or fall inside one. A booking whose start
        // is not a slot time adds nothing here.
        val booked = rawSlots.count { it.time in byStart.keys || it.time in inService }
        // mapNotNull drops the covered slots, so one TimeSlot spanning kUsed slots stands for the
        // whole booking. A start slot shows as unavailable whatever the server said. If a booking
        // starts inside another booking, the start branch wins.
        val slots = rawSlots.mapNotNull { raw ->
            val booking = byStart[raw.time]
            when {
                booking != null -> {
                    val kUsed = kotlin.math.ceil((booking.durationMinutes.toDouble() / step)).toInt().coerceAtLeast(1)
                    TimeSlot(raw.time, false, booking, kUsed, past = raw.past)
                }
                raw.time in inService -> null
                else -> TimeSlot(raw.time, raw.available, null, 1, raw.inactive, raw.past)

            }
        }
        // A server closed flag overrides the counts. free comes from the server's available flags,
        // not from subtracting bookings.
        val color = if (closedByRule) DayColor.CLOSED else colorFromCounts(total, free, booked)


        return DaySchedule(date.format(DATE), slots, color, free, total, requests.sortedBy { it.time }, cancellations)
    }

    /**
     * Fetches bookings without a date and skips those created by admin; a null createdBy is kept.
     * The pick is the smallest createdAt string.
     */
    override suspend fun getOldestUnconfirmedBooking(): Booking? {
        val j = api().adminBookings()
        val arr = j.optJSONArray("bookings") ?: JSONArray()
        return (0 until arr.length())
            .map { parseBooking(arr.getJSONObject(it)) }
            .filter { !it.confirmed && it.createdBy != "admin" }
            .minByOrNull { it.createdAt }
    }

    override suspend fun getOldestUnmarkedEnded(): Booking? {
        // Looks back 120 days from today's local date.
        val from = java.time.LocalDate.now().minusDays(120).format(DATE)
        val j = api().adminBookings(from)
        val arr = j.optJSONArray("bookings") ?: JSONArray()
        val now = java.time.LocalDateTime.now()
        return (0 until arr.length())
            .map { parseBooking(arr.getJSONObject(it)) }
            .filter {
                // Needs no stars, no no_show mark, a confirmed non-no_reserve booking from a
                // verified client, and an end (start plus duration) before now. A 10:00 booking of
                // 60 minutes qualifies after 11:00.
                it.clientStars == 0 && it.clientMark != "no_show"
                    && it.confirmed && !it.noReserve && it.clientVerified &&
                    java.time.LocalDateTime.of(it.date, it.time)
                        .plusMinutes(it.durationMinutes.toLong()).isBefore(now)
            }
            .minByOrNull { "${it.date}${it.time}" }
    }

    override suspend fun markMeeting(bookingId: Long, stars: Int, noShow: Boolean) {
        val a = api()
        // noShow takes precedence over stars. Stars 1 to 5 rate the meeting, and any other value,
        // such as 0, clears the mark.
        if (noShow) a.markNoShow(bookingId)
        else if (stars in 1..5) a.rateMeeting(bookingId, stars)
        else a.clearMeeting(bookingId)
    }

    override suspend fun setSlotBlock(date: LocalDate, time: String, blocked: Boolean) {
        api().setSlotBlock(date.format(DATE), time, blocked)
    }

    override suspend fun setClientStatus(phone: String, status: String) {
        api().setClientStatus(phone, status)
    }

    override suspend fun confirmBooking(bookingId: Long) {
        api().confirm(bookingId)
    }

    override suspend fun cancelBooking(bookingId: Long) {
        api().deleteBooking(bookingId)
    }

    override suspend fun dismissCancellation(id: Long) {
        api().dismissCancellation(id)
    }

    override suspend fun blockFromCancellation(phone: String, id: Long) {
        // A blank phone skips blocking, but the cancellation is still dismissed.
        if (phone.isNotBlank()) setClientStatus(phone, "blocked")
        // Runs after the block call, so if setClientStatus throws, the cancellation is not
        // dismissed.
        dismissCancellation(id)
    }

    override suspend fun updateBooking(
        bookingId: Long,
        date: String?,
        time: String?,
        durationMinutes: Int?,
        confirmed: Boolean?,
        purpose: String?,
        extras: Map<String, String>?,
    ) {
        // Null arguments are passed on unchanged.
        api().updateBooking(bookingId, date, time, durationMinutes, confirmed, purpose, extras)
    }

    override suspend fun createBooking(
        date: LocalDate,
        time: String,
        durationMinutes: Int,
        name: String,
        phone: String,
        purpose: String?,
        extras: Map<String, String>,
    ): Long = api().createBooking(
        date.format(DATE), time, durationMinutes, name, phone, purpose, extras,
    )

    /**
     * id, date and time are required and throw when absent or malformed, while every other field
     * has a default. A blank purpose, createdBy or telegramChatId becomes null.
     */
    private fun parseBooking(o: JSONObject): Booking = Booking(
        id = o.getLong("id"),
        date = LocalDate.parse(o.getString("date")),
        time = LocalTime.parse(o.getString("time")),
        durationMinutes = o.optInt("duration_minutes", 30),
        name = o.optString("name", ""),
        phone = o.optString("phone", ""),
        purpose = o.optString("purpose", "").ifBlank { null },
        extras = buildMap {
            val e = o.optJSONObject("extras")
            // Each extras value is read with optString, so non-string values arrive as their
            // string form.
            if (e != null) for (k in e.keys()) put(k, e.optString(k, ""))
        },
        appAvatar = o.optString("app_avatar", ""),
        appAvatarUrl = o.optString("app_avatar_url", ""),
        clientEta = o.optString("client_eta", ""),
        clientEtaMinutes = o.optInt("client_eta_minutes", 0),
        noReserve = o.optBoolean("no_reserve", false),
        clientMark = o.optString("client_mark", ""),
        clientStars = o.optInt("client_stars", 0),
        clientVerified = o.optBoolean("client_verified", false),
        confirmed = o.optBoolean("confirmed", false),
        createdAt = o.optString("created_at", ""),
        createdBy = o.optString("created_by", "").ifBlank { null },
        telegramChatId = o.optString("telegram_chat_id", "").ifBlank { null },
    )

    /**
     * Unlike in bookings, date stays a raw string that defaults to empty, while time is required.
     */
    private fun parseCancellation(o: JSONObject): CancellationInfo = CancellationInfo(
        id = o.getLong("id"),
        name = o.optString("name", ""),
        phone = o.optString("phone", ""),
        date = o.optString("date", ""),
        time = LocalTime.parse(o.getString("time")),
        durationMinutes = o.optInt("duration_minutes", 0),
        purpose = o.optString("purpose", ""),
    )

    /**
     * The branches are checked in order. No slots is CLOSED, no free with some booked is RED, and
     * no free with none booked is CLOSED. Free with none booked is GREEN, and otherwise YELLOW, so
     * total 8, free 3, booked 5 gives YELLOW.
     */
    private fun colorFromCounts(total: Int, free: Int, booked: Int): DayColor = when {
        total == 0 -> DayColor.CLOSED
        free == 0 && booked > 0 -> DayColor.RED
        free == 0 -> DayColor.CLOSED
        booked == 0 -> DayColor.GREEN
        else -> DayColor.YELLOW
    }

    /**
     * A past status wins. Otherwise counts are used whenever a booked key exists, with a missing
     * total or free read as 0, and only then is the status string mapped.
     */
    private fun parseDayColor(o: JSONObject): DayColor {
        val status = o.optString("status", "")
        if (status == "past") return DayColor.PAST
        if (o.has("booked")) {
            return colorFromCounts(
                total = o.optInt("total", 0),
                free = o.optInt("free", 0),
                booked = o.optInt("booked", 0),
            )
        }

        return parseColor(status)
    }

    /**
     * Unknown or empty strings fall back to CLOSED.
     */
    private fun parseColor(s: String) = when (s) {
        "green" -> DayColor.GREEN; "yellow" -> DayColor.YELLOW; "red" -> DayColor.RED
        "closed" -> DayColor.CLOSED; "past" -> DayColor.PAST
        "beyond" -> DayColor.BEYOND
        else -> DayColor.CLOSED
    }

    companion object {
        /**
         * The ISO yyyy-MM-dd format is used for every date sent to the API and for the
         * cancellation date filter.
         */
        private val DATE = DateTimeFormatter.ISO_LOCAL_DATE
    }
}
