/*
 * Immutable description of one input field: identifier, label, type, required flag, icon and
 * options.
 */
package com.draletra.ui.client

internal data class FieldDef(
    val id: String,
    val label: String,
    val type: String,
    val required: Boolean,
    val icon: String,
    val options: List<String>
)
