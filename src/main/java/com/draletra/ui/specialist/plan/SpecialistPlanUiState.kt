/*
 * Holds one immutable snapshot of a specialist's plan screen: profile details, a calendar month
 * with per-day colours, the selected day's schedule, status flags and bookings waiting to be
 * shown, updated through the data class copy().
 */
package com.draletra.ui.specialist.plan

import com.draletra.data.model.Booking
import com.draletra.data.model.DayColor
import com.draletra.data.model.DaySchedule
import java.time.LocalDate
import java.time.YearMonth

/**
 * Defaults give an empty screen with 30-minute slots and today's month and date, read from the
 * system clock each time an instance is built.
 */
data class SpecialistPlanUiState(
    val businessName: String? = null,
    val address: String = "",
    val avatarUrl: String = "",
    val slotMinutes: Int = 30,
    val currentMonth: YearMonth = YearMonth.now(),
    val selectedDate: LocalDate = LocalDate.now(),
    val daysStatus: Map<LocalDate, DayColor> = emptyMap(),
    val daySchedule: DaySchedule? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
    val sessionExpired: Boolean = false,
    val pendingBookingDetail: Booking? = null,
    val pendingBanner: Booking? = null,
    val pendingMark: Booking? = null,
    val highlightBookingId: Long? = null
)
