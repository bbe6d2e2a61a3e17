/*
 * Click handler that writes its booking into the shared selected state.
 */
package com.draletra.ui.client

import androidx.compose.runtime.MutableState

internal class SelectBookingClick(
    private val booking: MyBooking,
    private val selected: MutableState<MyBooking?>
) : () -> Unit {
    override fun invoke() { selected.value = booking }
}
