package com.draletra.ui.client

import androidx.compose.runtime.MutableState

internal class SelectBookingClick(
    private val row: Any,
    private val selected: MutableState<MyBooking?>
) : () -> Unit {
    /**
     * row must be a MyBooking; otherwise the cast throws.
     */
    override fun invoke() { selected.value = row as MyBooking }
}
