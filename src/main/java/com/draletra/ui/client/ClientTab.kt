package com.draletra.ui.client

/**
 * Entries keep declaration order: BUSINESSES, BOOKINGS, PROFILE.
 */
internal enum class ClientTab(val title: String) { BUSINESSES("Контакти"), BOOKINGS("Бронювання"), PROFILE("Профіль") }
