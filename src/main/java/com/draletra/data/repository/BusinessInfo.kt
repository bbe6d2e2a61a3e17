/*
 * Carries a business's name, slot length in minutes, optional address and avatar URL.
 */
package com.draletra.data.repository

data class BusinessInfo(
    val name: String,
    val slotMinutes: Int,
    val address: String = "",
    val avatarUrl: String = ""
)
