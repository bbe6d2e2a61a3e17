package com.draletra.ui.client

import androidx.compose.runtime.MutableState

internal class SelectBookingClick(
    private val row: MyBooking,
    private val selected: MutableState<MyBooking?>
) : () -> Unit {
    override fun invoke() { selected.value = row }
}
