package com.draletra.ui.clients

/**
 * Date and time stay raw strings; nothing here checks their format.
 */
data class BookingBrief(
    val date: String,
    val time: String,
    val durationMinutes: Int,
    val purpose: String,
    val confirmed: Boolean,
    // Visit mark: "visited", "no_show" or "".
    val status: String = "",
)
