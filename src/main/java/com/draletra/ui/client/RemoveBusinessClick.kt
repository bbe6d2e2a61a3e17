package com.draletra.ui.client

import androidx.compose.runtime.MutableState

/**
 * Asks for the removal of one business: the screen's confirmation dialog shows for removeTarget.
 */
internal class RemoveBusinessClick(
    private val b: Business,
    private val removeTarget: MutableState<Business?>,
) : () -> Unit {
    override fun invoke() { removeTarget.value = b }
}
