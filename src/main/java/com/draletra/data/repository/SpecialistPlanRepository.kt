/*
 * Declares the suspend operations behind a specialist's planner: business info, a colour per day
 * for one month, a single day's schedule, and booking actions such as confirm, cancel, create,
 * update, marking a meeting with stars or no-show, slot blocking and client status. Every call
 * needs a coroutine.
 */
package com.draletra.data.repository

import com.draletra.data.model.Booking
import com.draletra.data.model.DayColor
import com.draletra.data.model.DaySchedule
import java.time.LocalDate
import java.time.YearMonth

interface SpecialistPlanRepository {

    suspend fun getInfo(): BusinessInfo

    suspend fun getDaysStatus(month: YearMonth): Map<LocalDate, DayColor>

    suspend fun getDaySchedule(date: LocalDate): DaySchedule

    suspend fun confirmBooking(bookingId: Long)

    suspend fun cancelBooking(bookingId: Long)

    suspend fun setSlotBlock(date: LocalDate, time: String, blocked: Boolean)

    /**
     * Every argument after bookingId is optional and defaults to null. Date and time arrive as
     * strings here, unlike createBooking, which takes a LocalDate.
     */
    suspend fun updateBooking(
        bookingId: Long,
        date: String? = null,
        time: String? = null,
        durationMinutes: Int? = null,
        confirmed: Boolean? = null,
        purpose: String? = null,
        extras: Map<String, String>? = null,
    )

    suspend fun createBooking(
        date: LocalDate,
        time: String,
        durationMinutes: Int,
        name: String,
        phone: String,
        purpose: String?,
        extras: Map<String, String> = emptyMap(),
    ): Long

    suspend fun getOldestUnmarkedEnded(): Booking?

    suspend fun markMeeting(bookingId: Long, stars: Int, noShow: Boolean)

    suspend fun setClientStatus(phone: String, status: String)

    suspend fun getOldestUnconfirmedBooking(): Booking?

    suspend fun dismissCancellation(id: Long)

    /** Blocks the client of a cancelled booking, then dismisses that cancellation. */
    suspend fun blockFromCancellation(phone: String, id: Long)
}
