/*
 * Immutable value holding one cancellation's id, name, phone, date as text, start time, minutes
 * and purpose.
 */
package com.draletra.data.model

import java.time.LocalTime

data class CancellationInfo(
    val id: Long,
    val name: String,
    val phone: String,
    val date: String,
    val time: LocalTime,
    val durationMinutes: Int,
    val purpose: String
)
