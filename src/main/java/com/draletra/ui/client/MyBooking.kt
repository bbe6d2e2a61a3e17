/*
 * Immutable record of one booking held by the client, with the business it belongs to, its slot,
 * status, reminder settings, rating and arrival estimate; unset extras default to empty strings or
 * zero.
 */
package com.draletra.ui.client

data class MyBooking(
    val slug: String,
    val businessName: String,
    val id: Long,
    val date: String,
    val time: String,
    val durationMinutes: Int,
    val purpose: String,
    val status: String,
    val businessPhone: String = "",
    val businessAvatarUrl: String = "",
    val businessAvatarEmoji: String = "",
    val reminderDayTime: String = "12:00",
    val reminderHoursBefore: Int = 2,
    val myStars: Int = 0,
    val reviewAt: String = "",
    val clientEta: String = "",
    val clientEtaMinutes: Int = 0
)
