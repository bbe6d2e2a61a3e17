package com.draletra.ui.client

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.draletra.data.api.DraletraApi
import com.draletra.data.api.ClientApi
import com.draletra.data.auth.ClientStorage
import com.draletra.data.model.DayColor
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Loads the time slots of a date; for a blocked client no slot is available.
internal fun loadSlots(
    scope: CoroutineScope, publicApi: DraletraApi, blocked: Boolean,
    date: LocalDate, getDate: () -> LocalDate,
    setSlots: (List<Pair<String, Boolean>>) -> Unit,
    setLoading: (Boolean) -> Unit,
    setTime: (String?) -> Unit
) {
    // The chosen time is cleared first so it cannot carry over to another date.
    setTime(null); setLoading(true)
    scope.launch {
        val slots = try {
            val r = publicApi.slots(date.toString())
            r.optJSONArray("slots")?.let { arr ->
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    val available = if (blocked) false else o.optBoolean("available", false)
                    o.optString("time") to available
                }
            } ?: emptyList()
        } catch (e: Exception) { emptyList<Pair<String, Boolean>>() }
        // A day picked while this ran keeps its own slots; its own load ends the spinner.
        if (getDate() != date) return@launch
        // Any failure gives an empty list, shown the same as a day without slots.
        setSlots(slots)
        setLoading(false)
    }
}

internal fun submit(
    scope: CoroutineScope,
    clientApi: ClientApi,
    store: ClientStorage,
    slug: String,
    getDate: () -> LocalDate,
    getTime: () -> String?,
    fields: List<FieldDef>,
    values: SnapshotStateMap<String, String>,
    setError: (String?) -> Unit,
    setBooking: (Boolean) -> Unit,
    onSuccess: () -> Unit
) {
    setError(null)
    // A form without a phone field books with the stored phone.
    val phone = (values["phone"] ?: store.phone).trim()
    // The raw string needs ${'$'} for a literal end anchor, so only +380 followed by exactly nine
    // digits passes, e.g. +380501234567.
    if (!Regex("""^\+380\d{9}${'$'}""").matches(phone)) {
        setError("Телефон має бути у форматі +380XXXXXXXXX"); return
    }
    val missing = fields.firstOrNull { f -> f.required && values[f.id].isNullOrBlank() }
    if (missing != null) {
        setError("Заповніть поле: ${missing.label}"); return
    }
    setBooking(true)
    scope.launch {
        try {
            // A time must already be chosen; a null time throws here and ends in the catch below.
            clientApi.book(slug, getDate().toString(), getTime()!!, values.toMap() + ("phone" to phone))
            // запамʼятати імʼя/телефон, якщо ще не заповнено
            if (store.name.isBlank()) { values["name"]?.takeIf { it.isNotBlank() }?.let { store.name = it.trim() } }
            if (store.phone.isBlank()) store.phone = phone
            onSuccess()
        } catch (e: Exception) {
            setError(e.message ?: "Помилка бронювання")
        }
        // Runs after both success and failure, so the busy flag is cleared either way.
        setBooking(false)
    }
}

// Moves the selected day by delta, never into the past; reloads the month when it changes.
internal fun changeDay(
    scope: CoroutineScope, publicApi: DraletraApi, blocked: Boolean,
    delta: Long,
    getDate: () -> LocalDate, getMonth: () -> YearMonth,
    setDate: (LocalDate) -> Unit, setMonth: (YearMonth) -> Unit,
    daysStatus: MutableState<Map<LocalDate, DayColor>>,
    setTime: (String?) -> Unit, setLoading: (Boolean) -> Unit,
    setSlots: (List<Pair<String, Boolean>>) -> Unit
) {
    val neu = getDate().plusDays(delta)
    // Today itself stays selectable; only earlier days are refused.
    if (neu.isBefore(LocalDate.now())) return
    setDate(neu)
    val m = YearMonth.from(neu)
    // The month is reloaded only when a month boundary is crossed, e.g. 31 January plus one day
    // gives February.
    if (m != getMonth()) {
        setMonth(m)
        scope.launch { loadMonth(publicApi, blocked, daysStatus, m) }
    }
    loadSlots(scope, publicApi, blocked, neu, getDate, setSlots, setLoading, setTime)
}

// Colours the month's days from the public calendar; for a blocked client no day is free.
internal suspend fun loadMonth(
    publicApi: DraletraApi, blocked: Boolean,
    daysStatus: MutableState<Map<LocalDate, DayColor>>, month: YearMonth
) {
    try {
        val arr = publicApi.days(month.atDay(1).toString(), month.lengthOfMonth()).optJSONArray("days") ?: return
        daysStatus.value = (0 until arr.length()).associate { i ->
            val o = arr.getJSONObject(i)
            val status = o.optString("status", "")
            // Counts, when present, decide the colour; otherwise the status word does.
            val c = when {
                status == "past" -> DayColor.PAST
                o.has("booked") -> {
                    val total = o.optInt("total", 0); val free = o.optInt("free", 0); val booked = o.optInt("booked", 0)
                    when {
                        total == 0 -> DayColor.CLOSED
                        free == 0 && booked > 0 -> DayColor.RED
                        free == 0 -> DayColor.CLOSED
                        booked == 0 -> DayColor.GREEN
                        else -> DayColor.YELLOW
                    }
                }
                else -> when (status) {
                    "green" -> DayColor.GREEN; "yellow" -> DayColor.YELLOW; "red" -> DayColor.RED
                    "beyond" -> DayColor.BEYOND
                    else -> DayColor.CLOSED
                }
            }
            LocalDate.parse(o.getString("date")) to if (blocked && c != DayColor.PAST) DayColor.CLOSED else c
        }
    } catch (e: Exception) { }
    // A failed load leaves the calendar as it was.
}

private fun onSlotClick(available: Boolean, time: String, setTime: (String?) -> Unit) {
    // недоступний слот не вибирається
    if (available) setTime(time)
}
