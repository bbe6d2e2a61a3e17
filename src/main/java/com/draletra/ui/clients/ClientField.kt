package com.draletra.ui.clients

/**
 * Type is a free-form string; no set of allowed values is enforced here. Options are the choices
 * of a "select" field.
 */
data class ClientField(val id: String, val label: String, val fieldType: String, val options: List<String> = emptyList())
