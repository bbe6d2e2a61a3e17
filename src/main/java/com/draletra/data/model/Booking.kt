/*
 * A booking record holding a start date, time and duration in minutes, the client's contact
 * details, and display and status fields. Only id, date, time, durationMinutes, name, phone,
 * confirmed and createdAt lack defaults. isSelfBooked is computed from createdBy on every read.
 */
package com.draletra.data.model

import java.time.LocalDate
import java.time.LocalTime

data class Booking(
    val id: Long,
    val date: LocalDate,
    val time: LocalTime,
    val durationMinutes: Int,
    val name: String,
    val phone: String,
    val purpose: String? = null,
    val extras: Map<String, String> = emptyMap(),
    val appAvatar: String = "",
    val appAvatarUrl: String = "",
    val clientEta: String = "",
    val clientEtaMinutes: Int = 0,
    val noReserve: Boolean = false,
    val clientMark: String = "",
    val clientStars: Int = 0,
    val clientVerified: Boolean = false,
    val confirmed: Boolean,
    val createdAt: String,
    val createdBy: String? = null,
    val telegramChatId: String? = null,
) {
    /** Created by the owner themself (created_by "admin"), not by a client. */
    val isSelfBooked: Boolean get() = createdBy == "admin"
}
