package com.draletra.ui.settings

/** One intake-form question. */
data class FormField(
    val id: String,
    var label: String,
    val type: String,
    var enabled: Boolean,
    var required: Boolean,
    val builtin: Boolean,
    val locked: Boolean,
    val options: List<String>,
    val placeholder: String,
    val icon: String = "",
)
