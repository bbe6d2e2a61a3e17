package com.draletra.ui.clients

/**
 * Type is a free-form string; no set of allowed values is enforced here.
 */
data class ClientField(val id: String, val label: String, val type: String)
