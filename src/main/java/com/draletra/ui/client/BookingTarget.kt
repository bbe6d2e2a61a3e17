/*
 * Immutable booking destination, with optional blocked flag and prefilled purpose.
 */
package com.draletra.ui.client

data class BookingTarget(val slug: String, val name: String, val blocked: Boolean = false, val prefillPurpose: String = "")
