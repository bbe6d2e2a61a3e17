package com.draletra.ui.specialist.plan

import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.flow.update

/**
 * Переход со страницы плана на нужный день по уведомлению.
 * В отличие от openCancellationByNotification, сразу ставит highlightedBookingId.
 */
internal suspend fun SpecialistPlanViewModel.openHighlightByNotificationCoroutine(date: LocalDate, bookingId: Long) {
    val newMonth = YearMonth.from(date)
    // Checked before the state update, since that update overwrites currentMonth.
    val needReloadDays = newMonth != _uiState.value.currentMonth
    _uiState.update { it.copy(selectedDate = date, currentMonth = newMonth, error = null) }
    try {
        val schedule = repository.getDaySchedule(date)
        // The highlight is set even if bookingId is not among the day's slots.
        _uiState.update { it.copy(schedule = schedule, highlightedBookingId = bookingId) }
        if (needReloadDays) {
            val days = repository.getDaysStatus(newMonth)
            _uiState.update { it.copy(days = days) }
        }
    } catch (e: Exception) { handleError(e) }
}
