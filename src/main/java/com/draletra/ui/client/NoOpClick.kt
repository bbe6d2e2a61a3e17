/*
 * Private click handler whose invoke does nothing.
 */
package com.draletra.ui.client

private object NoOpClick : () -> Unit {
    override fun invoke() { /* no-op action */ }
}
