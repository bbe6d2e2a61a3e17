package com.draletra.ui.specialist.plan

import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.flow.update

/**
 * Переход со страницы плана на нужный день и слот записи по уведомлению.
 */
internal suspend fun SpecialistPlanViewModel.openBookingByNotificationCoroutine(date: LocalDate, bookingId: Long) {
    val newMonth = YearMonth.from(date)
    // Compared before the update below, which overwrites currentMonth and would make this always
    // false.
    val needReloadDays = newMonth != _uiState.value.currentMonth
    _uiState.update { it.copy(selectedDate = date, currentMonth = newMonth, error = null) }
    try {
        val schedule = repository.getDaySchedule(date)
        // Stays null when no slot on that day holds a booking with this id.
        val booking = schedule.slots.firstNotNullOfOrNull { slot ->
            slot.booking?.takeIf { it.id == bookingId }
        }
        _uiState.update { it.copy(schedule = schedule, booking = booking) }
        // Day statuses are fetched only when the month changed, after the schedule is shown.
        if (needReloadDays) {
            val days = repository.getDaysStatus(newMonth)
            _uiState.update { it.copy(days = days) }
        }
    } catch (e: Exception) { handleError(e) }
}
