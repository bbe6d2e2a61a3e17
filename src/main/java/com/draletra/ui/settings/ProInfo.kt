package com.draletra.ui.settings

/** Pro-plan info. */
data class ProInfo(
    val state: String, val paidUntil: String?, val gatesEnabled: Boolean,
    val priceMonth: Int, val priceYear: Int,
    val configured: Boolean, val payMonth: String?, val payYear: String?,
    val purpose: String, val autoVerify: Boolean,
) { val allowed get() = !gatesEnabled || state != "off" }
