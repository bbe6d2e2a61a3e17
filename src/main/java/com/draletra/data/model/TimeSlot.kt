/*
 * One slot at a LocalTime; unless given, booking is null, slotSpan is 1, and inactive and past are
 * false.
 */
package com.draletra.data.model

import java.time.LocalTime

data class TimeSlot(
    val time: LocalTime,
    val available: Boolean,
    val booking: Booking? = null,
    val slotSpan: Int = 1,
    val inactive: Boolean = false,
    val past: Boolean = false
)
