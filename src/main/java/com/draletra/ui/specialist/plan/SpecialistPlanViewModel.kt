package com.draletra.ui.specialist.plan

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draletra.data.api.ApiException
import com.draletra.data.model.DayColor
import com.draletra.data.model.DaySchedule
import com.draletra.data.repository.SpecialistPlanRepository
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpecialistPlanViewModel(
    private val repository: SpecialistPlanRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(SpecialistPlanUiState())
    val uiState: StateFlow<SpecialistPlanUiState> = _uiState.asStateFlow()

    /** Ids of "ended without rating" banners the specialist dismissed; [refreshLight]
     *  won't resurface them. */
    private val dismissedMarkIds = mutableSetOf<Long>()

    /**
     * Loading starts as soon as the ViewModel is created.
     */
    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // A new load clears any earlier error.
            _uiState.update { it.copy(isLoading = true, error = null) }
            // A day picked while this runs (a tap, an arrow, a notification) keeps its own data.
            val asked = _uiState.value.selectedDate
            try {
                // Business info and the "oldest unconfirmed" banner are best-effort:
                // their failures don't fail the whole load.
                val info = runCatching { repository.getInfo() }.getOrNull()
                // A failure here yields null, so the selected date is kept and the banner is
                // cleared.
                val pending = runCatching { repository.getOldestUnconfirmedBooking() }.getOrNull()
                // Jump to the oldest unconfirmed booking's day, else keep the selected date.
                val preselected = pending?.date ?: _uiState.value.selectedDate
                val currentMonth = YearMonth.from(preselected)
                // Failures of these two calls end in the catch block with loading turned off.
                val days = repository.getDaysStatus(currentMonth)
                val daySchedule = repository.getDaySchedule(preselected)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        businessName = info?.name ?: it.businessName,
                        address = info?.address ?: it.address,
                        avatarUrl = info?.avatarUrl ?: it.avatarUrl,
                        slotMinutes = info?.slotMinutes ?: it.slotMinutes,
                        pendingBanner = pending
                    ).withDay(asked, preselected, daySchedule, days)
                }
            } catch (e: Exception) {
                // Turns off the spinner started above.
                handleError(e, isLoading = false)
            }
        }
    }

    fun selectDate(date: LocalDate) {
        val prevMonth = _uiState.value.currentMonth
        val newMonth = YearMonth.from(date)
        // Compared with the month shown before this call. Month statuses are only refetched when
        // it differs.
        val monthChanged = newMonth != prevMonth
        // The date is set before the fetch, so the header moves immediately while the old schedule
        // is still shown.
        _uiState.update { it.copy(selectedDate = date, currentMonth = newMonth) }
        viewModelScope.launch {
            try {
                val daySchedule = repository.getDaySchedule(date)
                // The error is cleared only after the day's schedule loads successfully. A day
                // picked while this ran keeps its own schedule, and a month shown meanwhile its colours.
                _uiState.update { if (it.selectedDate == date) it.copy(daySchedule = daySchedule, error = null) else it }
                if (monthChanged) {
                    val days = repository.getDaysStatus(newMonth)
                    _uiState.update { if (it.currentMonth == newMonth) it.copy(daysStatus = days) else it }
                }
            } catch (e: Exception) {
                handleError(e)
            }
        }
    }

    fun changeMonth(month: YearMonth) {
        // selectedDate is left unchanged, so it may lie outside the shown month.
        _uiState.update { it.copy(currentMonth = month) }
        viewModelScope.launch {
            try {
                val days = repository.getDaysStatus(month)
                _uiState.update { it.copy(daysStatus = days, error = null) }
            } catch (e: Exception) {
                handleError(e)
            }
        }
    }

    /**
     * Crossing a month boundary, for example from the 1st back to the previous month's last day,
     * also refetches month statuses through selectDate.
     */
    fun goPreviousDay() = selectDate(_uiState.value.selectedDate.minusDays(1))
    fun goNextDay() = selectDate(_uiState.value.selectedDate.plusDays(1))

    fun confirmBooking(id: Long) = viewModelScope.launch {
        // Optimistic update: mark this booking confirmed in the in-memory schedule so the
        // card flips to the confirmed state immediately. The reload below replaces it
        // with the server state either way.
        _uiState.update { state ->
            val sched = state.daySchedule ?: return@update state
            val updatedSlots = sched.slots.map { slot ->
                val b = slot.booking
                // Only the booking with this id flips. Other slots are returned as they are.
                if (b != null && b.id == id) {
                    slot.copy(booking = b.copy(confirmed = true))
                } else slot
            }
            state.copy(
                daySchedule = sched.copy(slots = updatedSlots)
            )
        }
        try {
            repository.confirmBooking(id)
            reloadAfterMutation()
        } catch (e: Exception) {
            handleError(e)
            // The reload in the catch block restores the server's confirmation state after a
            // failed confirm; when it fails too (offline), the error above stays shown.
            runCatching { reloadAfterMutation() }
        }
    }

    /** Edit a booking. Pass any combination of: date / time / duration / confirmed /
     *  purpose / extras — null params are passed through as null. */
    fun updateBooking(
        id: Long,
        date: String? = null,
        time: String? = null,
        durationMinutes: Int? = null,
        confirmed: Boolean? = null,
        purpose: String? = null,
        extras: Map<String, String>? = null,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) = viewModelScope.launch {
        try {
            repository.updateBooking(
                bookingId = id,
                date = date,
                time = time,
                durationMinutes = durationMinutes,
                confirmed = confirmed,
                purpose = purpose,
                extras = extras
            )
            // Reload the day the booking moved to, if the new date parses.
            val targetDate = date?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            // A null or unparseable date becomes null here, so the reload falls back to the
            // pending banner's day or the selected date.
            reloadAfterMutation(targetDate)
            onSuccess()
        } catch (e: Exception) {
            // This path reports errors through onError instead of handleError, so uiState.error is
            // left untouched. Only the session flag is raised.
            if (e.isUnauthorized()) {
                _uiState.update { it.copy(sessionExpired = true) }
            }
            // Used when the exception carries no message.
            onError(e.message ?: "Не вдалося зберегти зміни")
        }
    }

    fun cancelBooking(id: Long) = viewModelScope.launch {
        try {
            repository.cancelBooking(id)
            reloadAfterMutation()
        } catch (e: Exception) {
            handleError(e)
        }
    }

    fun rateMeeting(id: Long, stars: Int) = markMeeting(id, stars, false)
    /**
     * A no-show is sent with 0 stars.
     */
    fun markNoShow(id: Long) = markMeeting(id, 0, true)
    /**
     * Clearing sends 0 stars and no no-show flag.
     */
    fun clearMeeting(id: Long) = markMeeting(id, 0, false)

    private fun markMeeting(id: Long, stars: Int, isNoShow: Boolean) = viewModelScope.launch {
        try {
            repository.markMeeting(id, stars, isNoShow)
            // Once specialist takes an action (rate / no-show / clear), clear the "ended
            // without rating" banner — they just dealt with it.
            _uiState.update { it.copy(pendingMark = null) }
            reloadAfterMutation()
        } catch (e: Exception) {
            handleError(e)
        }
    }

    /** Block / unblock the slot starting at the given time. Only acts on free slots.
     *  Optimistic — flips the cell in local state right away, then reloads the day from
     *  the server. A failure surfaces via [handleError]; the subsequent server reload
     *  reverts any optimistic change that didn't persist. */
    fun toggleSlotBlock(time: LocalTime, blocked: Boolean) = viewModelScope.launch {
        // 1) Optimistic local update
        _uiState.update { state ->
            val schedule = state.daySchedule ?: return@update state
            val newSlots = schedule.slots.map { slot ->
                if (slot.time != time || slot.booking != null) return@map slot
                slot.copy(
                    available = !blocked,
                    inactive = blocked
                )
            }
            state.copy(daySchedule = schedule.copy(slots = newSlots))
        }
        // 2) Push to server, then re-fetch the truth
        try {
            // Zero-padded hour and minute, with seconds dropped. For example, 9:05:30 becomes
            // "09:05".
            val timeStr = "%02d:%02d".format(time.hour, time.minute)
            // The server call uses the selected date, while the optimistic flip above edited
            // whatever daySchedule is currently held.
            repository.setSlotBlock(_uiState.value.selectedDate, timeStr, blocked)
            reloadAfterMutation()
        } catch (e: Exception) {
            handleError(e)
            // Reload the server state so a failed optimistic change is reverted (if it can be had).
            runCatching { reloadAfterMutation() }
        }
    }

    /** Specialist dismissed the "ended without rating" banner. Remember the id in
     *  [dismissedMarkIds] so [refreshLight] won't resurface it. */
    fun dismissPendingMark() {
        // The id is recorded before the banner is cleared, so it is still readable.
        _uiState.value.pendingMark?.let { dismissedMarkIds.add(it.id) }
        _uiState.update { it.copy(pendingMark = null) }
    }

    /** Refreshes the schedule for the current view without showing the full-screen
     *  spinner. */
    fun refreshLight() = viewModelScope.launch {
        // As in load: a day picked while this runs is not written over.
        val asked = _uiState.value.selectedDate
        try {
            val pending = runCatching { repository.getOldestUnconfirmedBooking() }.getOrNull()
            // Oldest ended-without-rating booking → auto-show as banner ONLY if specialist
            // hasn't already dismissed this id.
            val endedUnmarked = runCatching { repository.getOldestUnmarkedEnded() }.getOrNull()
            // A dismissed id is never shown again by this method. When nothing is returned, the
            // current pendingMark is kept rather than cleared.
            val candidate = endedUnmarked?.takeIf { it.id !in dismissedMarkIds }
            // Skips the update when the same mark is already shown.
            if (candidate != null && _uiState.value.pendingMark?.id != candidate.id) {
                _uiState.update { it.copy(pendingMark = candidate) }
            }
            val fresh = runCatching { repository.getInfo() }.getOrNull()
            // A changed pending-banner id means a new unconfirmed booking to show.
            val newPendingId = pending?.id
            // This is also true when the pending booking disappears, but the date jump below only
            // runs for a non-null booking.
            val pendingChanged = newPendingId != _uiState.value.pendingBanner?.id
            // Same logic as load: jump date to the just-pending booking's day. While the load
            // runs, the jump is left to it (it keeps a day picked meanwhile).
            if (pendingChanged && pending != null && !_uiState.value.isLoading) {
                // The jump overrides whatever day the user was viewing when this refresh began.
                val targetDate = pending.date
                val targetMonth = YearMonth.from(targetDate)
                val ds = repository.getDaySchedule(targetDate)
                val days = repository.getDaysStatus(targetMonth)
                _uiState.update {
                    it.copy(
                        businessName = fresh?.name ?: it.businessName,
                        address = fresh?.address ?: it.address,
                        avatarUrl = fresh?.avatarUrl ?: it.avatarUrl,
                        slotMinutes = fresh?.slotMinutes ?: it.slotMinutes,
                        pendingBanner = pending
                    ).withDay(asked, targetDate, ds, days)
                }
            } else {
                // selectedDate and currentMonth can point at different months after changeMonth,
                // so each is fetched separately.
                val month = _uiState.value.currentMonth
                val ds = repository.getDaySchedule(asked)
                val days = repository.getDaysStatus(month)
                _uiState.update {
                    it.copy(
                        businessName = fresh?.name ?: it.businessName,
                        address = fresh?.address ?: it.address,
                        avatarUrl = fresh?.avatarUrl ?: it.avatarUrl,
                        slotMinutes = fresh?.slotMinutes ?: it.slotMinutes,
                        daysStatus = if (it.currentMonth == month) days else it.daysStatus,
                        daySchedule = if (it.selectedDate == asked) ds else it.daySchedule,
                        pendingBanner = pending
                    )
                }
            }
        } catch (_: Exception) {
            // Light refresh failures are silent — the screen keeps its current content.
        }
    }

    /** Reload schedule after any state-changing op. If [date] is supplied (e.g. the booking
     *  moved to another day), use it; else fall back to whatever pending banner says,
     *  then current selected date. */
    private suspend fun reloadAfterMutation(date: LocalDate? = null) {
        // As in load: a day picked while this runs is not written over.
        val asked = _uiState.value.selectedDate
        // The pending banner is best-effort; its failure doesn't stop the refresh.
        val pending = runCatching { repository.getOldestUnconfirmedBooking() }.getOrNull()
        // Date priority is the explicit date, then the oldest unconfirmed booking's day, then the
        // selected date. So after any mutation without a date, the calendar can jump to the
        // pending booking's day even when the user was viewing another day.
        val targetDate = date ?: pending?.date ?: _uiState.value.selectedDate
        val targetMonth = YearMonth.from(targetDate)
        val daySchedule = repository.getDaySchedule(targetDate)
        val days = repository.getDaysStatus(targetMonth)
        _uiState.update { it.copy(pendingBanner = pending).withDay(asked, targetDate, daySchedule, days) }
    }

    /** [date]'s schedule and its month's colours from a load that began with [asked] selected. A day
     *  picked meanwhile (a tap, an arrow, a notification) stays with its own schedule; the colours
     *  are written only when they are of the month it shows. */
    private fun SpecialistPlanUiState.withDay(asked: LocalDate, date: LocalDate, schedule: DaySchedule, days: Map<LocalDate, DayColor>): SpecialistPlanUiState {
        val month = YearMonth.from(date)
        if (selectedDate == asked) return copy(selectedDate = date, currentMonth = month, daySchedule = schedule, daysStatus = days)
        return if (currentMonth == month) copy(daysStatus = days) else this
    }

    private fun handleError(e: Exception, isLoading: Boolean? = null) {
        val sessionExpired = e.isUnauthorized()
        // A null isLoading keeps the current value. An auth failure hides the message, and
        // sessionExpired stays true once set.
        _uiState.update {
            it.copy(
                isLoading = isLoading ?: it.isLoading,
                error = if (sessionExpired) null else e.message,
                // Also keep an explicit flag for screens to react on (e.g. sign-out).
                sessionExpired = sessionExpired || it.sessionExpired
            )
        }
    }

    /** Opens a booking from a notification:
     *   1. Pin `selectedDate` to the booking's date so the calendar shows the right day.
     *   2. Match by [bookingId] inside that day's slots and surface it as a sheet preview. */
    fun openBookingByNotification(date: LocalDate, bookingId: Long) = viewModelScope.launch {
        // On failure the previous daySchedule stays in state and no preview opens.
        val scheduleAtDate = try {
            repository.getDaySchedule(date)
        } catch (e: Exception) { handleError(e); null }
        // Jump to the booking's day regardless of whether the match succeeds.
        val currentMonth = _uiState.value.currentMonth
        val targetMonth = YearMonth.from(date)
        // Month status is only refetched when the month changes. A failure keeps the old map.
        if (targetMonth != currentMonth) {
            try {
                val days = repository.getDaysStatus(targetMonth)
                _uiState.update { it.copy(daysStatus = days) }
            } catch (_: Exception) { /* days map is a hint */ }
        }
        _uiState.update {
            it.copy(
                selectedDate = date,
                currentMonth = targetMonth,
                daySchedule = scheduleAtDate ?: it.daySchedule,
                error = if (scheduleAtDate != null) null else it.error
            )
        }
        // Self-booked entries are never opened as a preview, even when their id matches.
        val match = scheduleAtDate?.slots
            ?.map { it.booking }
            ?.firstOrNull { it != null && it.id == bookingId && !it.isSelfBooked }
        if (match != null) {
            _uiState.update { it.copy(pendingBookingDetail = match) }
        }
    }

    /** Dismissed by the preview sheet — clear the pending detail; the pinned date stays. */
    fun clearPendingBookingDetail() {
        _uiState.update { it.copy(pendingBookingDetail = null) }
    }

    /** Cancellation notification taps land here: pin the calendar to the cancelled date
     *  and reload that day. */
    fun openCancellationByNotification(date: LocalDate) = viewModelScope.launch {
        // Pin the day even if the network fetch fails.
        _uiState.update { it.copy(selectedDate = date, currentMonth = YearMonth.from(date), error = null) }
        try {
            reloadAfterMutation(date)
        } catch (e: Exception) {
            handleError(e)
        }
    }

    /** Block the client whose booking was cancelled, then reload so the change shows on
     *  the calendar. Failures go through [handleError]. */
    fun blockFromCancellation(phone: String, id: Long) = viewModelScope.launch {
        // Only success triggers a reload. A failure (of the block or the reload) leaves the
        // schedule unchanged.
        val outcome = runCatching { repository.blockFromCancellation(phone, id) }
        outcome.onSuccess {
            try { reloadAfterMutation() } catch (e: Exception) { handleError(e) }
        }.onFailure { if (it is Exception) handleError(it) }
    }

    /** Dismiss a single cancellation row, then reload the day. */
    fun dismissCancellation(id: Long) = viewModelScope.launch {
        try {
            repository.dismissCancellation(id)
            reloadAfterMutation()
        } catch (e: Exception) {
            handleError(e)
        }
    }

    /** Like [openBookingByNotification], but instead of opening the booking it sets
     *  `highlightBookingId` so the calendar can highlight it. */
    fun openHighlightByNotification(date: LocalDate, bookingId: Long) = viewModelScope.launch {
        val schedule = try {
            repository.getDaySchedule(date)
        } catch (e: Exception) { handleError(e); null }
        val currentMonth = _uiState.value.currentMonth
        val targetMonth = YearMonth.from(date)
        if (targetMonth != currentMonth) {
            try {
                val days = repository.getDaysStatus(targetMonth)
                _uiState.update { it.copy(daysStatus = days) }
            } catch (_: Exception) { /* non-critical hint */ }
        }
        // Self-booked entries are not excluded here. A null schedule compares to false, which
        // clears any earlier highlight.
        val matchExists = schedule?.slots
            ?.map { it.booking }
            ?.any { it?.id == bookingId } == true
        _uiState.update {
            it.copy(
                selectedDate = date,
                currentMonth = targetMonth,
                daySchedule = schedule ?: it.daySchedule,
                error = if (schedule != null) null else it.error,
                highlightBookingId = if (matchExists) bookingId else null
            )
        }
    }

    /** Reset the deep-link highlight target after the calendar finished scrolling to it. */
    fun consumeHighlight() {
        _uiState.update { it.copy(highlightBookingId = null) }
    }

    // MARK: - Create booking
    fun createBooking(
        time: String,
        durationMinutes: Int,
        name: String,
        phone: String,
        purpose: String?,
        extras: Map<String, String> = emptyMap(),
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) = viewModelScope.launch {
        try {
            val date = _uiState.value.selectedDate
            repository.createBooking(date, time, durationMinutes, name, phone, purpose, extras)
            reloadAfterMutation()
            onSuccess()
        } catch (e: Exception) {
            if (e.isUnauthorized()) {
                _uiState.update { it.copy(sessionExpired = true) }
            }
            // Used when the exception carries no message.
            onError(e.message ?: "Не вдалося створити запис")
        }
    }
}

/**
 * True only for ApiException with HTTP 401; every other exception gives false.
 */
internal fun Exception.isUnauthorized() = this is ApiException && httpCode == 401
