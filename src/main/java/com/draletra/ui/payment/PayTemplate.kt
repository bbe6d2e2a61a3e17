/*
 * Bundles a payment template's id, label, recipient IBAN, name, code and purpose as plain strings.
 */
package com.draletra.ui.payment

data class PayTemplate(
    val id: String,
    val label: String,
    val iban: String,
    val recipientName: String,
    val recipientCode: String,
    val purpose: String,
)
