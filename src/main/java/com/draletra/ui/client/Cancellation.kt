/*
 * Immutable record of a cancelled appointment; date, time and cancelledAt are kept as plain
 * strings.
 */
package com.draletra.ui.client

data class Cancellation(val slug: String, val id: Long, val businessName: String, val avatarUrl: String = "", val avatarEmoji: String = "", val date: String, val time: String, val durationMinutes: Int, val purpose: String, val cancelledAt: String = "")
