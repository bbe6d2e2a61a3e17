/*
 * Describes one form input by id, label and FieldType, with flags; locked defaults to false,
 * placeholder to null and options to empty.
 */
package com.draletra.data.model

data class FormField(
    val id: String,
    val label: String,
    val type: FieldType,
    val enabled: Boolean,
    val required: Boolean,
    val builtin: Boolean,
    val locked: Boolean = false,
    val placeholder: String? = null,
    val options: List<String> = emptyList()
)
