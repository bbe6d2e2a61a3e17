package com.draletra.ui.specialist.plan

import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.flow.update

/**
 * Переход со страницы плана на нужный день по уведомлению об отмене.
 */
internal suspend fun SpecialistPlanViewModel.openCancellationByNotificationCoroutine(date: LocalDate) {
    val newMonth = YearMonth.from(date)
    // Must be read before the next update replaces currentMonth, or the month's days are never
    // reloaded.
    val needReloadDays = newMonth != _uiState.value.currentMonth
    _uiState.update { it.copy(selectedDate = date, currentMonth = newMonth, error = null) }
    try {
        val schedule = repository.getDaySchedule(date)
        _uiState.update { it.copy(schedule = schedule) }
        if (needReloadDays) {
            val days = repository.getDaysStatus(newMonth)
            _uiState.update { it.copy(days = days) }
        }
    } catch (e: Exception) { handleError(e) }
}
