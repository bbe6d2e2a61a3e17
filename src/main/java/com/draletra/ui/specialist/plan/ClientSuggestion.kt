package com.draletra.ui.specialist.plan

/** Client suggestion with name and phone; `fromContacts` marks entries taken from contacts. */
internal data class ClientSuggestion(val name: String, val phone: String, val fromContacts: Boolean = false)
