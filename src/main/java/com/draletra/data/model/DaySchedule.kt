/*
 * Bundles one date's time slots with its DayColor and free and total counts, plus requests and
 * cancellations that default to empty.
 */
package com.draletra.data.model

data class DaySchedule(
    val date: String,
    val slots: List<TimeSlot>,
    val dayColor: DayColor,
    val freeCount: Int,
    val totalCount: Int,
    val requests: List<Booking> = emptyList(),
    val cancellations: List<CancellationInfo> = emptyList()
)
